/*
 * Fetches the signed-in user's profile from the translation server, shows it in an edit dialog and
 * posts edits back. Construction calls getUserInfo. Its success callback fills the profile fields
 * and opens userInfoEdit, whose save button calls postUserInfo with the typed name, company and
 * email plus the stored phone. Both requests go on the app-wide Volley queue held in AppInfo. Each
 * picks the domestic or overseas base URL from the "China_serve" preference and attaches the
 * stored session cookie when there is one. The profile fields stay null until a successful fetch,
 * so userInfoEdit relies on that fetch having run first.
 */
package com.selnelix.itranslation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Although it extends AppCompatActivity, the object is built directly with a Context, and layouts,
 * dialogs, strings and preferences all come from that context; MODE_PRIVATE here is only the
 * inherited Context constant.
 */
public class showUserInfo extends AppCompatActivity {
    private String userName;
    private boolean isEmail;
    /**
     * Set from the "fullname" key of the getdetail response; the literal "未设置" selects the create
     * branch in userInfoEdit, and saving overwrites it with the typed name.
     */
    private String realName;
    private String workUnit;
    /**
     * The server's email, or userName when isEmail is true.
     */
    private String eMail;
    /**
     * Read-only in the dialog and resent unchanged by postUserInfo.
     */
    private String phone;
    private FileService fileService;
    /**
     * Must be an Activity, because userInfoEdit casts it to get the layout inflater.
     */
    private Context mContext;

    /**
     * Construction immediately starts the getdetail request. The dialog appears only after that
     * request succeeds; a failed request shows the network notice. When isEmail is true, userName
     * later replaces the email returned by the server.
     */
    showUserInfo(Context context, FileService fileService, String userName, boolean isEmail) {
        this.mContext = context;
        this.fileService = fileService;
        this.userName = userName;
        this.isEmail = isEmail;
        getUserInfo();
    }

    public void userInfoEdit() {
        View userInfoEdit = ((Activity) mContext).getLayoutInflater().inflate(R.layout.edit_dialog, null);
        TextView titleView = userInfoEdit.findViewById(R.id.dialog_titlle);
        EditText dialog_realName = userInfoEdit.findViewById(R.id.dialog_editText1);
        EditText dialog_workUnit = userInfoEdit.findViewById(R.id.dialog_editText2);
        EditText dialog_eMail = userInfoEdit.findViewById(R.id.dialog_editText3);
        TextView dialog_phone = userInfoEdit.findViewById(R.id.dialog_tel);
        // The phone goes into a TextView, not an EditText, so it cannot be changed here.
        dialog_phone.setText(phone);
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setView(userInfoEdit)
                .setPositiveButton(R.string.activity3, null) //保存按钮的监听在下面setOnClick方法里单独写
                .setNegativeButton(R.string.activity4, new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).create();
        // AlertDialog creates its buttons only when shown, so show must come before the getButton
        // calls below that replace the positive button's text and listener.
        dialog.show();
        if (!realName.equals("未设置")) {//能查到个人信息，那么就显示已设置个人信息
            titleView.setText(R.string.activity64);
            dialog_realName.setText(realName);
            dialog_workUnit.setText(workUnit);
            dialog_eMail.setText(eMail);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.activity65);
            // Existing-profile branch: saves the fields as typed, empty ones included, with no
            // check.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // realName takes the new value before the request is sent, so it keeps that
                    // value even if the post fails.
                    realName = dialog_realName.getText().toString();
                    postUserInfo(realName, dialog_workUnit.getText().toString(), dialog_eMail.getText().toString());
                    dialog.dismiss();
                }
            });
        } else {
            // For email logins the email box is pre-filled with the login email that getUserInfo
            // copied into eMail.
            if(isEmail)dialog_eMail.setText(eMail);
            // Setting the button's View listener replaces the dialog's automatic dismiss, so the
            // dialog stays open when the check below fails.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // All three boxes must be non-empty; e.g. name "A", company "" and email "a@b"
                    // shows the activity66 toast and leaves the dialog open.
                    if (!dialog_realName.getText().toString().equals("") &&
                            !dialog_workUnit.getText().toString().equals("")
                            && !dialog_eMail.getText().toString().equals("")) {
                        realName = dialog_realName.getText().toString();
                        postUserInfo(realName, dialog_workUnit.getText().toString(), dialog_eMail.getText().toString());
                        dialog.dismiss();
                    } else {
                        Toast.makeText(mContext, R.string.activity66, Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }

    }

    /**
     * Sends name, company, email and the stored phone as a JSON body to /api/setdetail; a
     * return_code of "ERROR" shows the server's return_msg, any other code shows the activity67
     * string, and a network failure shows activity68.
     */
    public void postUserInfo(String fullname, String company, String email) {
        RequestQueue queue = AppInfo.requestQueue;
        String url = mContext.getString(R.string.yuntrans_url) + "/api/setdetail";
        // The preference defaults to true, so without a stored choice the domestic URL is kept.
        boolean China_service = mContext.getSharedPreferences("yuntrans", MODE_PRIVATE).getBoolean("China_serve", true);
        if (!China_service) {
            url = mContext.getString(R.string.yuntrans_oversea_url) + "/api/setdetail";
        }
        Map<String, String> data = new HashMap<>();
        data.put("name", fullname);
        data.put("company", company);
        data.put("email", email);
        data.put("phone", phone);
        JSONObject body = new JSONObject(data);
        mJsonRequest request;
        request = new mJsonRequest(url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String return_code = response.getString("return_code");
                    if (return_code.equals("ERROR")) {
                        String return_msg = response.getString("return_msg");
                        Toast.makeText(mContext, return_msg, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, R.string.activity67, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A response lacking return_code, or an ERROR lacking return_msg, ends here
                    // with only a stack trace and no toast.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mContext, R.string.activity68, Toast.LENGTH_SHORT).show();
            }

        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // An empty cookie means no stored session, so the request keeps Volley's default
                // headers; otherwise the Cookie header carries the session.
                String cookie = fileService.getCookie();
                if (!cookie.equals("")) {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Cookie", cookie);
                    return headers;
                } else
                    return super.getHeaders();
            }
        };
        queue.add(request);
    }

    /**
     * Fetches the profile from /api/getdetail with no body, using the same server choice and
     * cookie handling as postUserInfo.
     */
    public void getUserInfo() {
        RequestQueue queue = AppInfo.requestQueue;
        String url = mContext.getString(R.string.yuntrans_url) + "/api/getdetail";
        boolean China_service = mContext.getSharedPreferences("yuntrans", MODE_PRIVATE).getBoolean("China_serve", true);
        if (!China_service) {
            url = mContext.getString(R.string.yuntrans_oversea_url) + "/api/getdetail";
        }
        mJsonRequest request;
        request = new mJsonRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String return_code = response.getString("return_code");
                    if (return_code.equals("ERROR")) {
                        String return_msg = response.getString("return_msg");
                        Toast.makeText(mContext, return_msg, Toast.LENGTH_SHORT).show();
                    } else {
                        // getString throws when a key is missing, which skips the remaining fields
                        // and the dialog.
                        workUnit = response.getString("company");
                        eMail = response.getString("email");
                        realName = response.getString("fullname");
                        phone = response.getString("phone");
                        // For email logins the login name replaces the server's email.
                        if(isEmail)eMail=userName;
                        // The dialog is opened only from this success path.
                        userInfoEdit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error shows the network_check string and the dialog is never opened.
                Toast.makeText(mContext, R.string.network_check, Toast.LENGTH_SHORT).show();
            }

        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String cookie = fileService.getCookie();
                if (!cookie.equals("")) {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Cookie", cookie);
                    return headers;
                } else
                    return super.getHeaders();
            }
        };
        queue.add(request);

    }
}
