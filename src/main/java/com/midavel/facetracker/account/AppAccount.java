/*
 * Stores the signed-in portal login as an Android system account of the type named by
 * R.string.system_account_type. The server and login are kept as user data and the password as the
 * account password. Every reader takes the first account of that type through getAccount and
 * returns an empty string when there is none. LoginModelImpl removes any old account before
 * createAccount adds the new one, so one account is expected.
 */
package com.midavel.facetracker.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.midavel.facetracker.R;

public class AppAccount {

  private static final String SERVER_KEY = "server";
  private static final String LOGIN_KEY = "login";

  public static boolean isAccountExisted(Context ctx) {
    AccountManager manager = AccountManager.get(ctx);
    String accountType = ctx.getResources().getString(R.string.system_account_type);
    Account[] accounts = manager.getAccountsByType(accountType);
    return (accounts.length > 0);
  }

  @Nullable
  public static Account getAccount(Context ctx) {
    AccountManager manager = AccountManager.get(ctx);
    String accountType = ctx.getResources().getString(R.string.system_account_type);
    Account[] accounts = manager.getAccountsByType(accountType);
    if (accounts.length > 0) {
      return accounts[0];
    }
    return null;
  }

  /**
   * AccountManager.getUserData returns null, not an empty string, when the account exists but has
   * no value for the key.
   */
  public static String getServer(Context ctx) {
    Account account = getAccount(ctx);
    if (account != null) {
      AccountManager manager = AccountManager.get(ctx);
      return manager.getUserData(account, SERVER_KEY);
    } else {
      return "";
    }
  }

  public static String getLogin(Context ctx) {
    Account account = getAccount(ctx);
    if (account != null) {
      AccountManager manager = AccountManager.get(ctx);
      return manager.getUserData(account, LOGIN_KEY);
    } else {
      return "";
    }
  }

  public static String getPassword(Context ctx) {
    Account account = getAccount(ctx);
    if (account != null) {
      AccountManager manager = AccountManager.get(ctx);
      return manager.getPassword(account);
    } else {
      return "";
    }
  }

  /**
   * Server S and login L give the account name "S / L". addAccountExplicitly returns false when
   * the account already exists or cannot be added, and callers report that as a failure.
   */
  public static boolean createAccount(Context ctx, String server, String login, String password) {
    String accountType = ctx.getResources().getString(R.string.system_account_type);
    String authAccount = server + " / " + login;

    Account account = new Account(authAccount, accountType);
    Bundle bundle = new Bundle();
    bundle.putString(SERVER_KEY, server);
    bundle.putString(LOGIN_KEY, login);

    bundle.putString(AccountManager.KEY_ACCOUNT_NAME, authAccount);
    bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);

    AccountManager manager = AccountManager.get(ctx);
    return manager.addAccountExplicitly(account, password, bundle);
  }

  /**
   * Asks for removal of the first account of the type without waiting for the result; the two
   * nulls mean no callback and no handler.
   */
  public static void removeAccount(Context ctx) {
    Account account = getAccount(ctx);
    AccountManager manager = AccountManager.get(ctx);
    manager.removeAccount(account, null, null);
  }
}
