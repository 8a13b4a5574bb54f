/*
 * Wraps a session id that is set once at construction and then only read.
 */
package com.melverio.game.mcity.model;

public class Session {
    private int _sessionId;
    
    public Session(int sessionId) {
        _sessionId =  sessionId;
    }

    public int getSessionId() {
        return _sessionId;
    }
}
