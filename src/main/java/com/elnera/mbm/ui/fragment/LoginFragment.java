/*
 * Shows the sign-in screen, fills it from the email and password held in MbmApplication, and sends
 * the login request through LoginTask. onCreateView wires the views and listeners. If a stored
 * email exists and the user's getIsChangePwd() is 0, it can jump straight to IndexUi. Both the
 * login button and the keyboard action key call login. login checks the fields with validate,
 * saves the credentials globally, shows a waiting dialog and waits for the LoginTask callback.
 * While a request is pending, the isLogining flag and the disabled button make login do nothing;
 * the callback clears both and then either opens MainUi or shows the error text.
 */
package com.elnera.mbm.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnera.mbm.R;
import com.elnera.mbm.http.LoginTask;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.ui.activity.ForgetPwdUi;
import com.elnera.mbm.ui.activity.IndexUi;
import com.elnera.mbm.ui.activity.MainUi;
import com.elnera.mbm.ui.activity.RegisterUi;
import com.elnera.mbm.util.JsonUtil;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.StringUtil;

public class LoginFragment extends BaseFragment {

    private Button loginButton;
    private ImageView registerButton;
    private TextView forgetPwdButton;
    private EditText username = null, password = null;
    /**
     * Set to true just before a request is sent and back to false in the callback; while it is
     * true, login returns at once without validating or sending.
     */
    boolean isLogining = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.login_ui, container, false);
        // 初始化标题栏
        initTitleBar(R.string.login, true, 0);

        // 初始化页面
        username = (EditText) view.findViewById(R.id.userNameEditText);
        password = (EditText) view.findViewById(R.id.passwordEditText);
        registerButton = (ImageView) view.findViewById(R.id.registerButton);
        forgetPwdButton = (TextView) view.findViewById(R.id.forgetPwdButton);
        loginButton = (Button) view.findViewById(R.id.loginButton);

        // Wraps the label in <u> tags so that Html.fromHtml renders it underlined.
        forgetPwdButton.setText(Html.fromHtml("<u>" + forgetPwdButton.getText() + "</u>"));

        // The fragment handles all three clicks itself; onClick tells them apart by view id.
        registerButton.setOnClickListener(this);
        forgetPwdButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);

        // 如果有email 或者 密码不为空，则将input控件设置为之前输入过值
        if (!StringUtil.isEmptyString(MbmApplication.getInstance().getLoginEmail())) {
            // 判断email是否合法
            if (StringUtil.isValidateEmail(MbmApplication.getInstance().getLoginEmail()) != null) {
                // This branch needs a stored email for which isValidateEmail returns non-null; a
                // getIsChangePwd() value of 0 then replaces this screen with IndexUi. finish does
                // not end this method, so the fields below are still filled.
                if (getUser().getIsChangePwd() == 0) {
                    startActivity(new Intent(getActivity(), IndexUi.class));
                    getActivity().finish();
                }
            }
            // Puts the stored email into the username field and moves focus to the password field,
            // which is the next thing to type.
            username.setText(MbmApplication.getInstance().getLoginEmail());
            password.requestFocus();
        }

        if (!StringUtil.isEmptyString(MbmApplication.getInstance().getLoginPwd())) {
            password.setText(MbmApplication.getInstance().getLoginPwd());
            // Moves the cursor after the prefilled password; an 8-character stored password puts
            // it at index 8.
            password.setSelection(MbmApplication.getInstance().getLoginPwd().length());
        }

        // 在密码输入框中按下键盘的动作键时，触发登录操作。
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, whatever its actionId, starts a login with the trimmed text;
                // returning true marks the action as handled.
                login(username.getText().toString().trim(), password.getText().toString().trim());
                return true;
            }
        });

        username.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Index 2 of getCompoundDrawables is the right-hand drawable. When one is present,
                // the first edit removes all compound drawables and sets the text and hint to the
                // opaque grey 0xff555555.
                if (username.getCompoundDrawables()[2] != null) {
                    username.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    username.setTextColor(0xff555555);
                    username.setHintTextColor(0xff555555);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same reset as for the username field, applied to the password field.
                if (password.getCompoundDrawables()[2] != null) {
                    password.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    password.setTextColor(0xff555555);
                    password.setHintTextColor(0xff555555);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // An "error" extra on the hosting activity's intent is shown in an info dialog once the
        // view is built.
        String errorString = getActivity().getIntent().getStringExtra("error");
        if (!StringUtil.isEmptyString(errorString)) {
            showInfoDialog(errorString);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.registerButton:// 跳入到注册页面步骤一的页面，根据返回值，做跳转
                // Started through the host activity with request code 0; any RESULT_OK that
                // reaches onActivityResult closes this screen.
                getActivity().startActivityForResult(new Intent(getActivity(), RegisterUi.class), 0);
                break;

            case R.id.forgetPwdButton:// 跳入到忘记密码的Activity
                getActivity().startActivity(new Intent(getActivity(), ForgetPwdUi.class));
                break;

            case R.id.loginButton:
                // 验证信息正确之后，发送登录请求
                login(username.getText().toString().trim(), password.getText().toString().trim());
                break;

            default:
                break;
        }
    }

    /**
     * Returns true only when isValidateEmail returns null for the username field and isValidatePwd
     * returns null for the password field. A failed email check stops before the password is
     * checked. Both checks read the EditText widgets, not the strings passed to login.
     */
    private boolean validate() {
        boolean isSuccess = false;
        if (StringUtil.isValidateEmail(username) != null) {
            LogUtil.log("用户输入的email不正确");
        } else if (StringUtil.isValidatePwd(password) == null) {
            LogUtil.log("用户输入的登录信息正确");
            isSuccess = true;
        }
        return isSuccess;
    }

    @Override
    public void onLeftButtonClick() {
        // With one or no activities in the app's list, going back would leave the app, so IndexUi
        // is opened and this activity finished; otherwise the base back handling runs.
        if (MbmApplication.getInstance().getActivityListSize() <= 1) {
            getActivity().startActivity(new Intent(getActivity(), IndexUi.class));
            getActivity().finish();
        } else {
            super.onLeftButtonClick();
        }

    }

    public void login(String userName, String pwd) {
        if (!isLogining) {

            if (validate()) {
                // The button and the flag are set before the asynchronous call, so further taps
                // and editor actions are ignored until the callback arrives.
                loginButton.setClickable(false);
                isLogining = true;
                // 将userName存入全局变量
                MbmApplication.getInstance().setLoginEmail(userName);
                // 将password存入全局变量
                MbmApplication.getInstance().setLoginPwd(pwd);

                showWaitingDialog(R.string.login_wait);

                // The credentials are stored in MbmApplication before this call; runTask itself
                // receives only the callback.
                LoginTask.getInstance().runTask(new LoginTask.LoginCallBack() {
                    @Override
                    public void execLoginCb(boolean result, int resultCode) {
                        // The button and the flag are reset before the attachment check, so a
                        // later login stays possible even if the fragment was detached meanwhile.
                        loginButton.setClickable(true);
                        isLogining = false;
                        // getActivity is null once the fragment is detached; the dialog and
                        // navigation steps are then skipped.
                        if (getActivity() != null) {
                            dismissWaitingDialog();
                            if (result) {
                                LogUtil.log(LogUtil.LOG_ENUM.INFO, "手动登录成功");
                                // 手动登录成功后，重置版本检测标记
                                SharedPreferences.Editor editor = MbmApplication.getInstance().getSettings().edit();
                                // Clears the isCheckVersion setting after a manual login; commit
                                // writes it synchronously.
                                editor.putBoolean("isCheckVersion", false);
                                editor.commit();
                                // The caller receives RESULT_OK and this activity finishes. MainUi
                                // is started afterwards, while the fragment is still attached
                                // within this callback.
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                                Intent intent = new Intent(getActivity(), MainUi.class);
                                startActivity(intent);
                            } else {
                                // Turns the numeric resultCode into message text for the log and
                                // the dialog.
                                String errorMsg = JsonUtil.getErrorMsg(resultCode);
                                LogUtil.log(LogUtil.LOG_ENUM.ERROR, "登录失败:" + errorMsg);
                                showInfoDialog(errorMsg);
                            }
                        }
                    }
                });

            } else {
                // Validation failed, so nothing was sent; the button and the flag are left ready
                // for another attempt.
                loginButton.setClickable(true);
                isLogining = false;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child result of RESULT_OK, whatever the requestCode, is passed on to this activity's
        // caller and closes the login screen.
        if (resultCode == Activity.RESULT_OK) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }

    }
}
