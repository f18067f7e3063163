package com.renrora.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Account-recovery questions, key to text, in the order the registration menu lists them. */
public final class SecurityQuestionBank {

    /** Keys are plain words: they are stored in text that is split on ':' and ','. */
    public static final Map<String, String> QUESTIONS;

    static {
        Map<String, String> questions = new LinkedHashMap<>();
        questions.put("pet", "What was the name of your first pet?");
        questions.put("city", "In which city were you born?");
        questions.put("school", "What was the name of your first school?");
        questions.put("street", "What street did you grow up on?");
        questions.put("book", "What is your favourite book?");
        QUESTIONS = Collections.unmodifiableMap(questions);
    }

    private SecurityQuestionBank() {}
}
