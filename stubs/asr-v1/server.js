// Stand-in for the speech-recognition service, engine v1 (socket.io). Nothing here recognises speech:
// the answer is computed from the audio received, so tests can predict it from the bytes they send.
// N = bytes received, E = mean |sample| of the bytes read as 16-bit little-endian samples (integer part,
// odd last byte ignored, 0 when none). On "EOF" it emits server_response "语音<N>字节" and
// "，平均幅度<E>" (none when N is 0), then server_response_end.
const http = require('http');
const { Server } = require('socket.io');

const port = Number(process.env.PORT) || 3000;
const server = http.createServer();
// a recording is sent in 48000-byte chunks and polling may carry many in one request
const io = new Server(server, { allowEIO3: true, maxHttpBufferSize: 1e8 });

io.on('connection', (socket) => {
  let n = 0, sum = 0, low = null;
  socket.on('connect_event', () => { n = 0; sum = 0; low = null; });
  socket.on('voice_push_event', (msg) => {
    const v = msg && msg.voiceData;
    if (v === 'EOF') {
      const e = n < 2 ? 0 : Math.floor(sum / Math.floor(n / 2));
      console.log(`asr-v1: ${n} bytes, mean ${e}`);
      if (n > 0) {
        socket.emit('server_response', { data: `语音${n}字节` });
        socket.emit('server_response', { data: `，平均幅度${e}` });
      }
      socket.emit('server_response_end');
      return;
    }
    if (!Buffer.isBuffer(v)) return;
    for (const b of v) {
      if (low === null) { low = b; continue; }
      let s = low | (b << 8);
      if (s >= 32768) s -= 65536;
      sum += Math.abs(s);
      low = null;
    }
    n += v.length;
  });
});

server.listen(port, () => console.log(`asr-v1 listening on ${port}`));
