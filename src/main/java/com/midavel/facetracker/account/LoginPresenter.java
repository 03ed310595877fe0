/*
 * Actions a login screen asks of its presenter: check credentials, and release state on destroy.
 */
package com.midavel.facetracker.account;

public interface LoginPresenter {

  void validateCredentials(String server, String login, String password);

  void onDestroyPresenter();
}
