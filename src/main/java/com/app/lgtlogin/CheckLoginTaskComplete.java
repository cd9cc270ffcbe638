package com.app.lgtlogin;

/**
 * Callback of the login and account tasks: gets the server answer.
 */
public interface CheckLoginTaskComplete {
    void checkLoginProcessFinish(String output);
}
