/*
 * Fields that Gson fills by name from the auth endpoint's JSON reply.
 */
package com.midavel.facetracker.account;

public class AuthResponse {

  public String status;
  public String appPassword;
  public int error_code;
  public String error_message;
  public boolean needOtp;
}
