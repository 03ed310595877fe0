/*
 * Carries an error message and code, both empty until set, plus the code constant for a local
 * authorization error; toString prints both.
 */
package com.midavel.facetracker.connection;

public class Error {

    public static final String CODE_AUTH_ERROR = "FACEID_LOCAL_ERR_NO_AUTH";

    public String msg;
    public String code;

    public Error() {
        msg = "";
        code = "";
    }

    @Override
    public String toString() {
        return "{ msg:" + msg + ", code:" + code + " }";
    }

}
