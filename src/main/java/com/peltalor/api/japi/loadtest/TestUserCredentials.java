package com.peltalor.api.japi.loadtest;

/**
 * The user name and password one load test session logs in with.
 */
public class TestUserCredentials {

    /**
     * Both fields stay null until set, and no check is made on either value.
     */
    private String userName;
    private String password;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
