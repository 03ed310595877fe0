/*
 * Screen operations the presenter drives: progress for sign-in and agreement, errors, success,
 * agreement text, and portal name with a logo24Url flag.
 */
package com.midavel.facetracker.account;

public interface LoginView {

  void showProgress();

  void hideProgress();

  void deliverSuccess();

  void showError(String error);

  void showAgreementText(String text);

  void setPortalData(String portalName, boolean logo24Url);

  void showAgreementProgress();

  void hideAgreementProgress();
}
