package com.cylerex.translate.network;

import java.io.Serializable;
import java.util.List;

/**
 * The translation server's answer: result.texts holds one translation per text sent, in order.
 */
public class TransResponse implements Serializable {
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result implements Serializable {
        /**
         * Stays null when the JSON has no texts; entries line up by index with the texts sent.
         */
        private List<String> texts;

        public List<String> getTexts() {
            return texts;
        }
    }
}
