package com.zenvaria.codeguard.pro;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 登录界面
 */
public class CgLoginPageActivity extends Activity implements TextCallback 
{

    /**
     * The form stays hidden until checkPermissions reports every permission granted. Until then it
     * shows nothing to type into.
     */
    ViewGroup loginForm;                    // 登录表单
    private EditText passwordEdit;          // 密码输入框
    private TextView confirmLabel;          // 确认密码标签
    private EditText confirmEdit;           // 确认密码输入框
    /**
     * Despite the name, this holds the remaining attempt count that the invalid password dialog
     * shows. It is 0 until a wrong-password path stores a value.
     */
    private int failedAttempts = 0;         // 剩余尝试次数
    private ScreenReceiver screenReceiver;

    /**
     * 显示无效密码对话框
     */
    private void showInvalidPasswordDialog() 
    {
        String msg = getString(R.string.invalid_password_msg);
        msg += " " + failedAttempts;

        // 显示密码无效的对话框，提示用户输入正确的密码
        AlertDialogFragment.show(this, "INVALID_PASSWORD_DLG_TAG",
                    getString(R.string.password_invalid_title),
                    msg,
                    getString(R.string.ok),
                    "", "");
    }

    /**
     * 设置确认密码框的显示状态
     */
    private void setConfirmFieldsVisibility(int visibility) 
    {
        confirmLabel.setVisibility(visibility);
        confirmEdit.setVisibility(visibility);
    }

    /**
     * 监听登录按钮点击事件
     */
    private View.OnClickListener loginClickListener = new View.OnClickListener() 
    {
        @Override
        public final void onClick(View v) 
        {
            // Captured before any open attempt. It later decides which keystore branch runs,
            // whether the stored info record is checked, and whether a failed login erases the
            // database or only closes it.
            boolean databaseExisted;
            // Stays false on every early exit. Only the final writeInfoEntry result can make the
            // login succeed.
            boolean success = false;

            // 清除密钥
            CgApplication.getInstance().setSecret("");
            
            // 获取用户输入的密码
            String password = passwordEdit.getText().toString().trim();
            
            // 如果密码为空则停止验证密码
            if (password.length() == 0) 
            {
                // Empty or whitespace-only input is ignored without a dialog. The secret was
                // already cleared just above.
                return;
            }
            
            // 当试图创建新密钥时
            if (confirmEdit.getVisibility() != View.GONE) 
            {
                // 验证密码长度，它应至少包含 4 个字符
                if (password.length() < 4) 
                {
                    // Reached only in create mode, because the confirm fields are visible only
                    // when no database exists. A new password needs at least 4 characters after
                    // trimming, e.g. "abcd" passes and "abc" is refused. An existing database gets
                    // no length check.
                    AlertDialogFragment.show(CgLoginPageActivity.this, 
                            "PASSWORD_LEN_DLG_TAG",
                            getString(R.string.password_invalid_title),
                            getString(R.string.password_len_msg),
                            getString(R.string.ok),
                            "", "");

                    // 停止查看密码
                    return;
                }
                // 验证确认密码
                if (!confirmEdit.getText().toString().equals(password)) 
                {
                    // 弹出对话框验证无效
                    AlertDialogFragment.show(CgLoginPageActivity.this, 
                            "INCORRECT_PWD_CONFIRMATION_DLG_TAG",
                            getString(R.string.password_invalid_title),
                            getString(R.string.invalid_password_confirmation_warn),
                            getString(R.string.ok),
                            "", "");

                    // 停止查看密码
                    return;
                }
            }
            
            // 密码是有效的
            confirmEdit.setText("");
            
            // 检查数据库是否存在
            databaseExisted = databaseExists();

            // 如果数据库不存在，则需要创建一个新的数据库
            if (!databaseExisted) 
            {
                // Set only when open succeeds. The confirm fields are hidden only if
                // databaseExists also reports true after the close.
                boolean created = false;

                Toast.makeText(CgLoginPageActivity.this,
                               R.string.creating_database_info,
                               Toast.LENGTH_LONG).show();
                // 尝试创建新数据库
                if (isDatabaseOpen()) 
                {
                    // 以及关闭数据库
                    closeDatabase();

                    if (databaseExists()) 
                    {
                        // 数据库已创建，隐藏确认密码框
                        setConfirmFieldsVisibility(View.GONE);
                    }
                    created = true;
                }

                // 如果无法创建新数据库，则提示用户并退出
                if (!created) 
                {
                    Toast.makeText(CgLoginPageActivity.this,
                                   "Failed to create database",
                                   Toast.LENGTH_LONG).show();
                    // 清楚密码框中输入的内容
                    passwordEdit.setText("");
                    // 退出执行
                    return;
                }
            }

            // 打开数据库，如果无法打开，则提示用户并退出
            if (!isDatabaseOpen()) 
            {
                // The new database was closed right after creation, so this reopens it for both
                // branches. The keystore and info-record steps below need it open.
                Toast.makeText(CgLoginPageActivity.this,
                               "Failed to open database",
                               Toast.LENGTH_LONG).show();
                // 清除密码框中输入的内容
                passwordEdit.setText("");
                // 退出执行
                return;
            }

            // 设置用户输入的密码
            CgApplication.getInstance().setSecret(password);
            // 创建 KeyStoreHelper 对象，用于操作密钥存储
            KeyStoreHelper keyStoreHelper = new KeyStoreHelper();
            // 清楚已存储的密钥
            CgApplication.getInstance().clearSecrets();
            // 获取种子值
            String secretKey = CgApplication.getInstance().seed;

            // 如果数据库存在
            if (databaseExisted) 
            {
                // 判断密钥存储文件是否存在
                boolean keyStoreExists = keyStoreHelper.keyStoreExists();
                // 如果不存在，则尝试创建新的密钥存储
                if (!keyStoreExists) 
                {
                    // 创建新的密钥存储文件
                    boolean recreated = keyStoreHelper.createKeyStore(secretKey, password, true);
                    // 如果创建的密钥存储文件无法创建
                    if (!recreated) 
                    {
                        // Only in this branch is createKeyStore called with true. A missing
                        // keystore next to an existing database is created again instead of ending
                        // the login at once.
                        Toast.makeText(CgLoginPageActivity.this,
                                       "Failed to create keystore (DB exists)",
                                       Toast.LENGTH_LONG).show();
                    } 
                    else 
                    {
                        // 再次判断密钥存储是否存在
                        keyStoreExists = keyStoreHelper.keyStoreExists();
                    }
                }
                // 密钥存储不存在则登录失败
                if (!keyStoreExists) 
                {
                    Toast.makeText(CgLoginPageActivity.this,
                                   "Keystore does not exist, (DB exists)",
                                   Toast.LENGTH_LONG).show();
                }
                else 
                {
                    // 读取密钥存储数据
                    success = keyStoreHelper.readKeyStore(secretKey,
                                                            password,
                                                            true,
                                                            false,
                                                            true);
                    // The second readKeyStore call runs only after the first succeeds, and its
                    // result is ignored. success comes from the first read alone.
                    if (!success) 
                    {
                        Toast.makeText(CgLoginPageActivity.this,
                                       "Failed to read keystore (DB exists)",
                                       Toast.LENGTH_LONG).show();
                    }
                    else 
                    {
                        // 再次调用 readKeyStore 读取密钥存储数据
                        keyStoreHelper.readKeyStore(secretKey,
                                                            password,
                                                            false,
                                                            true,
                                                            false);
                    }
                }
            }
            else 
            {
                // 创建新的密钥存储文件
                boolean created = keyStoreHelper.createKeyStore(secretKey, password, false);
                // Stays false when creation fails, so the next check also reports a missing
                // keystore.
                boolean keyStoreExists = false;
                if (!created) 
                {
                    Toast.makeText(CgLoginPageActivity.this,
                                   "Failed to create keystore, (DB created)",
                                   Toast.LENGTH_LONG).show();
                }
                else 
                {
                    // 判断密钥存储文件是否存在
                    keyStoreExists = keyStoreHelper.keyStoreExists();
                }
                if (!keyStoreExists) 
                {
                    Toast.makeText(CgLoginPageActivity.this,
                                   "Keystore does not exist, (DB created)",
                                   Toast.LENGTH_LONG).show();
                } 
                else 
                {
                    // 使用之前创建的密钥进行读取
                    success = keyStoreHelper.readKeyStore(secretKey,
                                                        password,
                                                        true,
                                                        true,
                                                        true);
                    if (!success) 
                    {
                        Toast.makeText(CgLoginPageActivity.this,
                                       "Failed to read keystore (DB created)",
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }

            if (success) 
            {
                // Reset so that only the writeInfoEntry result at the end decides the login. Every
                // break out of verify leaves it false and falls through to the cleanup below.
                success = false;
                // 校验失败时跳出，进入下方的清理流程
                verify:
                {
                    SerializedRecord secretRecord;
                    // Only an existing database has an info record to check. A new database starts
                    // from a record built from null.
                    if (databaseExisted) 
                    {
                        // 读取信息记录，检查失败的尝试
                        CodeSlot codeSlot = CgApplication.getInstance().database.getInfoEntry(
                                CryptoUtil.KeyType.SECONDARY_KEY);
                        
                        // 如果读取失败，则提示用户
                        if (codeSlot == null) 
                        {
                            // A missing info record fails the login without touching the attempt
                            // count.
                            Toast.makeText(CgLoginPageActivity.this,
                                           "Failed to read info record",
                                           Toast.LENGTH_LONG).show();
                            break verify;
                        }
                        // An empty note value means no attempts record can be read. This also ends
                        // the login.
                        boolean isEmpty = codeSlot.noteValue.value.length() <= 0 ? true : false;
                        if (isEmpty) 
                        {
                            // 提示用户
                            Toast.makeText(CgLoginPageActivity.this,
                                          "Failed to read version2",
                                          Toast.LENGTH_LONG).show();
                            break verify;
                        }
                        // 反序列化密钥信息记录，以便检查失败的尝试
                        SerializedRecord failedAttemptsRecord = new SerializedRecord(codeSlot.noteValue.value);
                        
                        // The attempt counter must lie in 1..5. Any other value, or a record whose
                        // isValid is false, ends the login with the invalid password dialog.
                        boolean valid = failedAttemptsRecord.isValid() && failedAttemptsRecord.counter > 0L
                                && failedAttemptsRecord.counter <= 5L ? true : false;
                        // 记录无效，则提示用户
                        if (!valid) 
                        {
                            showInvalidPasswordDialog();
                            break verify;
                        }
                        
                        // 如果密钥记录为空，则记录失败的尝试并提示密码无效
                        isEmpty = codeSlot.codeValue.value.length() == 0 ? true : false;
                        // An empty code value is handled as a wrong password. The attempts record
                        // is written back, encrypted with PRIMARY_KEY, into column version2, and
                        // the invalid password dialog is shown.
                        if (isEmpty) 
                        {

                            SecretValue version2SecretValue = new SecretValue();
                            // 保存密钥记录到 SecretValue 对象中
                            version2SecretValue.value = failedAttemptsRecord.serialize();

                            // 保存加密的版本号 2 记录
                            ContentValues newRow = new ContentValues();
                            newRow.put("version2",
                                         version2SecretValue.encryptToHex(CryptoUtil.KeyType.PRIMARY_KEY));

                            // 将新的数据用于更新数据库
                            CodeGuardDatabase database = CgApplication.getInstance().database;
                            boolean written = database.updateInfoEntry(newRow);
                            // When this write fails, the login ends with a toast only, and no
                            // remaining count is computed.
                            if (!written) 
                            {
                                // 提示用户
                                Toast.makeText(CgLoginPageActivity.this,
                                               "Failed to write version2",
                                               Toast.LENGTH_LONG).show();
                                break verify;
                            }
                            // 计算剩余的尝试次数，以便与用户进行通信
                            long attemptsRemaining = 0L;
                            // Remaining = (5 - counter) + 1, e.g. counter 1 gives 5 and counter 5
                            // gives 1. Within the guarded range the result is 1..5.
                            if (failedAttemptsRecord.counter > 0L
                                && failedAttemptsRecord.counter <= 5L) 
                            {
                                // 计算剩余尝试次数
                                attemptsRemaining = (5L - failedAttemptsRecord.counter) + 1L;
                            }
                            // 保存剩余尝试次数
                            failedAttempts = (int) attemptsRemaining;
                            // 没有剩余尝试次数时删除数据库
                            if (failedAttempts <= 0) 
                            {
                                // 删除数据库
                                eraseDatabase();
                                // 提示用户
                                AlertDialogFragment.show(CgLoginPageActivity.this, 
                                        "TOO_MANY_LOGIN_ATTEMPTS_DLG_TAG",
                                        getString(R.string.password_invalid_title),
                                        getString(R.string.too_many_login_attempts_warn),
                                        getString(R.string.ok),
                                        "", "");
                                break verify;
                            }
                            // 密钥无效
                            showInvalidPasswordDialog();
                            break verify;
                        }
                        // 反序列化加密的密钥，并检查其有效性
                        secretRecord = new SerializedRecord(codeSlot.codeValue.value);
                        // 验证信息
                        if (!secretRecord.isValid()) 
                        {
                            // Zero makes the following dialog report 0 attempts. The stored
                            // counter is not changed here.
                            failedAttempts = 0;

                            // 提示用户
                            showInvalidPasswordDialog();
                            break verify;
                        }

                        // 将数据库迁移到当前版本
                        int databaseVersion = CgApplication.getInstance().database.getVersion();
                        // Only a version 1 record on a version 2 database triggers a migration.
                        // Any other mismatch continues unchanged, and the slot written below
                        // carries the current database version.
                        if (databaseVersion != codeSlot.slotType) 
                        {
                            // 记录版本为 1 且数据库版本为 2 时迁移记录
                            if (codeSlot.slotType == 1) 
                            {
                                if (databaseVersion == 2) 
                                {
                                    CgApplication.getInstance().database.migrateAccountNotes(
                                            CryptoUtil.KeyType.SECONDARY_KEY);
                                }
                            }
                        }
                    }
                    else
                    {
                        // A new database has no record to load, so it starts from one built from
                        // null.
                        secretRecord = new SerializedRecord(null);
                    }
                    
                    // 生成信息记录
                    CodeSlot infoSlot = new CodeSlot(CgApplication.getInstance().database.getVersion());
                    // 保存密钥记录
                    infoSlot.codeValue.value = secretRecord.serialize();
                    // 写入新的尝试记录
                    SerializedRecord secretRecord2 = new SerializedRecord(null);
                    // On every successful verification, the attempts record is replaced by one
                    // built from null, whatever the earlier counter was.
                    infoSlot.noteValue.value = secretRecord2.serialize();

                    // The login succeeds only if this write succeeds. Otherwise the cleanup below
                    // runs, and a database created in this attempt is erased.
                    success = CgApplication.getInstance().database.saveInfoEntry(infoSlot);
                    if (!success) 
                    {
                        Toast.makeText(CgLoginPageActivity.this,
                                               "Failed to write info record",
                                               Toast.LENGTH_LONG).show();
                    }
                }
            }
            if (success) 
            {
                // 停止显示输入密码
                passwordEdit.setHint("");
                passwordEdit.setText("");

                // Both flags are cleared before the tab list starts. onResume finishes this
                // activity if dirty is set when control returns.
                CgApplication.getInstance().dirty = false;
                CgApplication.getInstance().locked = false;
                
                // 接收设备屏幕的关闭与开打事件
                IntentFilter intent = new IntentFilter(Intent.ACTION_SCREEN_ON);
                intent.addAction(Intent.ACTION_SCREEN_OFF);
                screenReceiver = new ScreenReceiver();
                // Registered only after a successful login. It is paired with the unregister calls
                // in onResume and onDestroy.
                registerReceiver(screenReceiver, intent);

                // 存储状态可用时创建备份目录
                if (CgApplication.isStorageMounted()) 
                {
                    CgApplication.createBackupDirectory();
                }

                Intent activityIntent = new Intent(CgLoginPageActivity.this, CgTabListActivity.class);
                // Request code 1 is the one matched in onActivityResult.
                startActivityForResult(activityIntent, 1);
            } 
            else 
            {
                // 停止显示输入密码
                passwordEdit.setText("");

                // 如果数据库是新建的，则删除数据库
                if (!databaseExisted) 
                {
                    // A database created during this attempt is erased, so the next attempt is
                    // again in create mode. An existing database is only closed, which keeps its
                    // data.
                    eraseDatabase();
                } else {
                    closeDatabase();
                }

                // Every failed login ends with an empty secret and cleared stored keys.
                CgApplication.getInstance().setSecret("");
                CgApplication.getInstance().clearSecrets();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) 
        {
            case 1:
                // With RESULT_OK the returned intent must carry an action. ACTION_QUIT finishes
                // the login page. ACTION_LOGOFF keeps it, and onResume then empties the fields and
                // closes the database.
                if (resultCode == RESULT_OK) 
                {
                    // 处理用户退出类型
                    String exitType = data.getAction();
                    if (exitType.equals("ACTION_QUIT")) 
                    {
                        finish();
                    } 
                    else if (exitType.equals("ACTION_LOGOFF")) 
                    {
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // The window is marked secure before the layout is set. checkPermissions either shows the
        // form or requests one missing permission, and onRequestPermissionsResult continues from
        // there.
        super.onCreate(savedInstanceState);
        
        // 保护窗口显示的内容
        CgApplication.setSecureWindow(getWindow());
        // 设置登录界面布局
        setContentView(R.layout.login_page);
        // 登录表单
        loginForm = (ViewGroup) findViewById(R.id.login_form);
        // 密码输入框
        passwordEdit = (EditText) findViewById(R.id.password_edit);
        // 确认密码标签信息
        confirmLabel = (TextView) findViewById(R.id.confirm_password_label);
        // 确认密码输入框
        confirmEdit = (EditText) findViewById(R.id.confirm_password_edit);
        // 登录按钮
        Button loginButton = (Button) findViewById(R.id.login_btn);
        // 监听登录按钮
        loginButton.setOnClickListener(loginClickListener);
        // 检查权限，并初始化界面
        setLoginFormVisible(checkPermissions());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);

        // 加载工具栏菜单
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.login_page_menu, menu);
        return true;
    }
    
    @Override
    public void onDestroy() 
    {
        // Closes the application-wide database and drops the screen receiver if a login registered
        // one.
        super.onDestroy();
    
        // 关闭数据库
        closeDatabase();
        // 取消接收器注册
        if (screenReceiver != null) 
        {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // 活动查看、删除数据库、重置设置
        switch (item.getItemId()) 
        {
            case R.id.item_about: 
            {
                Intent intent = new Intent(this, CgAboutActivity.class);
                startActivity(intent);
                return true;
            }
            
            case R.id.item_info: 
            {
                Intent intent = new Intent(this, CgInformationActivity.class);
                startActivity(intent);
                return true;
            }

            case R.id.item_delete_database: 
            {
                // Deletion is offered only when a database exists. The erase itself runs in
                // onResult after the positive button.
                if (databaseExists()) 
                {
                    // 显示删除确认对话框
                    AlertDialogFragment.show(this, 
                            "CONFIRM_DELETE_DB_DLG_TAG",
                            getString(R.string.delete_database_title),
                            getString(R.string.confirm_delete_db_query),
                            getString(R.string.yes),
                            getString(R.string.cancel),
                            "");
                }
                return true;
            }
            
            case R.id.item_reset_preferences: 
            {
                // 显示重置设置确认对话框
                AlertDialogFragment.show(this, 
                        "CONFIRM_RESET_SETTINGS_DLG_TAG",
                        getString(R.string.reset_settings_title),
                        getString(R.string.confirm_reset_settings_query),
                        getString(R.string.yes),
                        getString(R.string.cancel),
                        "");
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * 监听对话框按钮点击
     */
    @Override
    public final void onResult(String strType, int which, CharSequence input) 
    {

        // These tags must match the strings passed to AlertDialogFragment.show in this class. An
        // unmatched tag is ignored.
        if (strType.equals("PASSWORD_LEN_DLG_TAG")) 
        {
            confirmEdit.setText("");

            // 密码长度无效，
            // 准备重新输入
            passwordEdit.requestFocus();

        } 
        else if (strType.equals("INVALID_PASSWORD_DLG_TAG")) 
        {
            passwordEdit.setText("");
            confirmEdit.setText("");

            // 密码与参考密码不匹配，
            // 准备重新输入
            passwordEdit.requestFocus();

        } 
        else if (strType.equals("TOO_MANY_LOGIN_ATTEMPTS_DLG_TAG")) 
        {
            passwordEdit.setText("");
            confirmEdit.setText("");

            // 登录尝试次数过多，
            // 准备重新输入
            passwordEdit.requestFocus();

        } 
        else if (strType.equals("INCORRECT_PWD_CONFIRMATION_DLG_TAG")) 
        {
            // 当显示确认字段时，请处理更正密码确认
            if (confirmEdit.getVisibility() != View.GONE) 
            {
                // Acts only while the confirm fields are shown. Once a database exists they are
                // gone, and nothing is reset.
                confirmEdit.setText("");
                confirmEdit.requestFocus();
            }

        } 
        else if (strType.equals("CONFIRM_DELETE_DB_DLG_TAG")) 
        {
            if (AlertDialogFragment.isPositiveButton(which)) 
            {
                // 用户选择删除数据库，
                // 清除输入的密码和确认密码
                passwordEdit.setText("");
                // Inputs are cleared first. eraseDatabase then shows the confirm fields again,
                // which puts the form back into create mode.
                confirmEdit.setText("");

                // 删除数据库
                eraseDatabase();
            }

        } 
        else if (strType.equals("CONFIRM_RESET_SETTINGS_DLG_TAG")) 
        {
            if (AlertDialogFragment.isPositiveButton(which)) 
            {
                // 重置首选项
                CgAppPreferencesActivity.resetAllPreferences(this);
                Toast.makeText(this, R.string.reset_preferences_info, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPause() 
    {
        super.onPause();
    }

    /**
     * 请求权限结果回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
    {
        // Request codes 1 to 6 match the ones checkPermissions uses. A denial, or the empty result
        // of a cancelled request, finishes the activity without asking again. After a grant,
        // checkPermissions asks for the next missing permission, and the form appears only when
        // none is left.
        switch (requestCode) 
        {
            // WiFi 访问状态权限
            case 1: 
            {
                // 如果请求被取消，则结果数组为空
                if (grantResults.length > 0 && grantResults[0] 
                    == PackageManager.PERMISSION_GRANTED) 
                {
                } 
                else 
                {
                    // 权限被拒绝，退出
                    exitOnPermissionDenied();
                    // 退出执行
                    return;
                }
                break;
            }
            // 更改 WiFi 状态权限
            case 2: 
            {
                // 如果请求被取消，则结果数组为空
                if (grantResults.length > 0 && grantResults[0] 
                    == PackageManager.PERMISSION_GRANTED) 
                {
                } 
                else 
                {
                    // 权限被拒绝，退出
                    exitOnPermissionDenied();
                    // 退出执行
                    return;
                }
                break;
            }
            // 唤醒锁权限
            case 3: 
            {
                // 如果请求被取消，则结果数组为空
                if (grantResults.length > 0 && grantResults[0] 
                    == PackageManager.PERMISSION_GRANTED) 
                {
                } 
                else 
                {
                    // 权限被拒绝，退出
                    exitOnPermissionDenied();
                    // 退出执行
                    return;
                }
                break;
            }
            // 网络访问权限
            case 4: 
            {
                // 如果请求被取消，则结果数组为空
                if (grantResults.length > 0 && grantResults[0] 
                    == PackageManager.PERMISSION_GRANTED) 
                {
                } 
                else 
                {
                    // 权限被拒绝，退出
                    exitOnPermissionDenied();
                    // 退出执行
                    return;
                }
                break;
            }
            // 写外部存储权限
            case 5: 
            {
                // 如果请求被取消，则结果数组为空
                if (grantResults.length > 0 && grantResults[0] 
                    == PackageManager.PERMISSION_GRANTED) 
                {
                } 
                else 
                {
                    // 权限被拒绝，退出
                    exitOnPermissionDenied();
                    // 退出执行
                    return;
                }
                break;
            }
            // 读取外部存储权限
            case 6: 
            {
                // 如果请求被取消，则结果数组为空
                if (grantResults.length > 0 && grantResults[0] 
                    == PackageManager.PERMISSION_GRANTED) 
                {
                } 
                else 
                {
                    // 权限被拒绝，退出
                    exitOnPermissionDenied();
                    // 退出执行
                    return;
                }
                break;
            }
            default:
                break;
        }

        // 检查更多权限
        boolean completed = checkPermissions();
        if (completed) 
        {
            // 显示登录表单
            setLoginFormVisible(true);
        }
        
    }

    @Override
    public void onRestart() 
    {
        super.onRestart();
    }

    @Override
    public void onResume() 
    {
        // This also runs on return from the tab list. Closing the database here forces the
        // password to be entered again.
        super.onResume();
        // 恢复时关闭数据库
        closeDatabase();

        // 停止显示所有输入密码
        passwordEdit.setText("");
        passwordEdit.setHint(R.string.password_hint);
        confirmEdit.setText("");

        // 从屏幕收听器中取消注册
        if (screenReceiver != null) 
        {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }

        // 如果已标记需要退出，则结束活动
        if (CgApplication.getInstance().dirty) 
        {
            // A set dirty flag finishes this activity. The flag is cleared first, so it acts only
            // once.
            CgApplication.getInstance().dirty = false;
            finish();

        } 
        else 
        {
            CgApplication.getInstance().locked = false;
        }
    }

    @Override
    public void onStart() 
    {
        super.onStart();
    }

    @Override
    public void onStop() 
    {
        super.onStop();
    }

    /**
     * 设置登录表单可视状态
     */
    private void setLoginFormVisible(boolean visible) 
    {
        // Confirm fields are visible only when no database file exists. That visibility is what
        // puts the click handler into create mode.
        if (visible) 
        {
            loginForm.setVisibility(View.VISIBLE);
            // 设置确认密码可视状态
            setConfirmFieldsVisibility(databaseExists() ? View.GONE : View.VISIBLE);

            // 显示密码输入框
            passwordEdit.requestFocus();
        } 
        else 
        {
            loginForm.setVisibility(View.GONE);
        }
    }

    /**
     * 检查权限
     */
    private boolean checkPermissions() 
    {
        // WiFi 访问状态权限
        int wifiStatus = ContextCompat.checkSelfPermission(this,
               android.Manifest.permission.ACCESS_WIFI_STATE);
        // Permissions are checked in a fixed order, and only the first missing one is requested
        // before returning false. The request codes 1..6 must stay in step with
        // onRequestPermissionsResult. The method returns true only when all six are granted.
        if (wifiStatus != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_WIFI_STATE}, 1);
            return false;
        }

        // 更改 WiFi 状态权限
        int getWifiStatus = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.CHANGE_WIFI_STATE);
        if (getWifiStatus != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CHANGE_WIFI_STATE}, 2);
            return false;
        }

        // 唤醒锁权限
        int wakeLockPermission = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WAKE_LOCK);
        if (wakeLockPermission != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WAKE_LOCK}, 3);
            return false;
        }

        // 网络访问权限
        int accessNetworkState = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.INTERNET);
        if (accessNetworkState != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.INTERNET}, 4);
            return false;
        }

        // 写文件权限
        int writeExternalStorage = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeExternalStorage != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
            return false;
        }

        // 读取文件权限
        int readExternalStorage = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        if (readExternalStorage != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 6);
            return false;
        }

        return true;
    }

    /**
     * 当没有权限时提示并退出
     */
    private void exitOnPermissionDenied() 
    {
        // 权限被拒绝，提示并结束活动
        Toast.makeText(this, R.string.permission_required, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * 删除数据库
     */
    private boolean eraseDatabase() 
    {
        // The database is closed twice, once through closeDatabase and once directly, before its
        // file is deleted. The keystore is deleted last. The method returns true whatever each
        // step reports.
        Toast.makeText(this, R.string.deleting_database_info, Toast.LENGTH_LONG).show();
        
        // 关闭数据库
        closeDatabase();

        // 创建密钥存储帮助对象
        KeyStoreHelper keyStoreHelper = new KeyStoreHelper();
        CodeGuardDatabase database = CgApplication.getInstance().database;
        database.close();
        // 删除数据库文件
        database.context.deleteDatabase(database.databaseName);
        
        // With the confirm fields shown, the next login sets a new password and creates a new
        // database.
        setConfirmFieldsVisibility(View.VISIBLE);
        
        // 删除数据库密钥存储
        keyStoreHelper.deleteKeyStore();
        
        return true;
    }

    /**
     * 关闭数据库
     */
    private static void closeDatabase() 
    {
        // Acts on the database held by the application object, so any screen's open handle to it
        // is closed.
        CgApplication.getInstance().database.close();
    }

    /**
     * 检查数据库是否存在
     */
    private static boolean databaseExists() 
    {
        return CgApplication.getInstance().database.databaseExists();
    }

    /**
     * 判断数据库是否打开
     */
    private static boolean isDatabaseOpen() 
    {
        // Despite the name, this calls open, so every call tries to open the database. The click
        // handler relies on it to create a database that does not exist yet.
        CodeGuardDatabase database = CgApplication.getInstance().database;
        
        // 尝试打开数据库
        return database.open();
    }
}
