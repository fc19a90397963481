/*
 * Runs the license check off the UI thread while a non-cancelable progress dialog is shown. The
 * background step clears the cache, binds and requests a license. It then polls isResponsed once a
 * second, at most TIMEOUT_SEC times. It succeeds only when the result code is 0 and the apass
 * status is 1. Back on the UI thread, it dismisses the dialog and reports to Unity's "Main Camera"
 * object through onLoginSuccess or onLoginFailure. On failure it first schedules a toast and
 * unbinds.
 */
package com.lanretix.alml;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

/**
 * 認証処理を行うタスク
 * doInBackgroundはUIスレッド外、その他は内で動作している。
 */
class AuLoginTask extends AsyncTask<Void, Void, Boolean> {

    /** マーケットからのコールバックレスポンス待ちのタイムアウト秒 */
    private final int TIMEOUT_SEC = 300;

    /** ALMLライセンスクライアント */
    private AlmlLicenseClient almlClient;
    private boolean callbackResponsed = false;
    private ProgressDialog dialog;
    private String appName = "Soul Knight";
    
    /**
     * Created on the constructing thread, so posted runnables run on that thread's looper.
     */
    Handler dialogHandler = new Handler();

    /**
     * コンストラクタ
     */
    public AuLoginTask() {
        this.almlClient = new AlmlLicenseClient(UnityPlayer.currentActivity.getApplicationContext());
    }

    /**
     * 認証処理前
     * 説明用のダイアログ表示
     */
    protected void onPreExecute() {
        dialog = new ProgressDialog(UnityPlayer.currentActivity);
        dialog.setTitle(appName);
        dialog.setMessage("auマーケットと通信中です。");
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * ライセンス取得
     * UIスレッド外
     */
    protected Boolean doInBackground(Void... params) {
        // clearCache binds and unbinds on its own before requestLicense binds again.
        almlClient.clearCache();
        if (!almlClient.requestLicense()) {
            return false;
        }

        // マーケットからのコールバックレスポンス待ち
        callbackResponsed = false;
        for (int i = 0; i < TIMEOUT_SEC; i++) {
            callbackResponsed = almlClient.isResponsed();
            if (callbackResponsed) {
                break;
            }

            try {
                // An interrupt is only printed; polling goes on.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // 時間内にレスポンスを受け取れなかったなら失敗とみなす
        if (!callbackResponsed) {
            // Stored so that loginFailureAction shows and sends this message.
            almlClient.setUserMsg("auマーケットからの応答がありません、アプリケーションを終了します。");
            return false;
        }

        // レスポンスの値で成功可否を判断
        int resultCode = almlClient.getResultCode();
        int apassStatus = almlClient.getApassStatus();
        // A response with result 0 and any apass status other than 1 still fails.
        return resultCode == 0 && apassStatus == 1;
    }

    /**
     * 認証処理実行後
     */
    protected void onPostExecute(Boolean result) {
        if (dialog != null) {
            dialog.dismiss();
        }

        if (result) {
            loginSuccessAction();
        } else {
            loginFailureAction();
        }
    }

    /**
     * キャンセル時の処理
     */
    protected void onCancelled() {
        super.onCancelled();
        loginFailureAction();
    }

    private void showToast(final String message){
        // Shows the toast 500 ms after scheduling it, on the handler's thread.
        dialogHandler.postDelayed(new Runnable() {
            public void run(){
                Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_LONG).show();
            }
        }, 500);
    }

    /**
     * 認証成功時の処理
     */
    private void loginSuccessAction() {
    	String userMessage = almlClient.getUserMessage();
        almlClient.unbind();
        // The success path sets no message, so this passes whatever earlier step left, or null.
        UnityPlayer.UnitySendMessage("Main Camera", "onLoginSuccess", userMessage);
    }

    /**
     * 認証失敗時の処理
     */
    private void loginFailureAction() {
        String userMessage = almlClient.getUserMessage();
        showToast(userMessage);
        almlClient.unbind();
        try {
        	// Blocks the calling thread for 4 seconds before sending the failure callback.
        	Thread.sleep(4000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        UnityPlayer.UnitySendMessage("Main Camera", "onLoginFailure", userMessage);
    }
}
