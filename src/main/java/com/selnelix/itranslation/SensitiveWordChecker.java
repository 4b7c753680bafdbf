/*
 * Flags a text only when it contains at least one word from each of two lists, using
 * case-sensitive substring matching.
 */
package com.selnelix.itranslation;

import java.util.Iterator;
import java.util.List;

public class SensitiveWordChecker {

    private List<String> sensitiveWords;
    private List<String> negativeWords;

    /**
     * The given lists are stored as they are, not copied.
     */
    public SensitiveWordChecker(List<String> sensitiveWords, List<String> negativeWords) {
        this.sensitiveWords = sensitiveWords;
        this.negativeWords = negativeWords;
    }

    /**
     * 检查文本中是否同时包含敏感词和负面词。
     *
     * @param text 要检查的文本
     * @return 如果同时包含，返回true；否则，返回false
     */
    public boolean containsSensitiveAndNegativeWords(String text) {
        boolean sensitive = false;
        boolean negative = false;

        // 检查敏感词
        for (String word : sensitiveWords) {
            if (text.contains(word)) {
                sensitive = true;
                break;
            }
        }

        // 检查负面词
        for (String word : negativeWords) {
            if (text.contains(word)) {
                negative = true;
                break;
            }
        }

        // 返回布尔结果
        return sensitive && negative;
    }

}
