/*
 * Holds a response whose conversation_pk field wraps a nested object carrying a single string pk,
 * and both levels are Serializable.
 */
package com.alvitra.patient.domain;

import java.io.Serializable;

public class AddConversationResponse implements Serializable {
    private static final long serialVersionUID = 6601283529065019147L;

    public AddConversation conversation_pk;

    public static class AddConversation implements Serializable {
        private static final long serialVersionUID = -7658507363825896999L;

        public String pk;
    }
}
