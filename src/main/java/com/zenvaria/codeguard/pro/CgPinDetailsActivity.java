package com.zenvaria.codeguard.pro;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * PIN码界面
 */
public class CgPinDetailsActivity extends ClipboardActivity implements TextCallback {

    /**
     * The mode is chosen once in onCreate from the intent action. MODE_INIT remains only for an
     * unknown action, and in that case the activity finishes at once.
     */
    private static final int MODE_INIT = 0;             // 初始模式
    private static final int MODE_CREATE_NEW = 1;       // 创建 PIN 码模式
    private static final int MODE_EDIT = 2;             // 编辑 PIN 码模式
    private static final int MODE_VIEW = 3;             // 浏览 PIN 码模式

    private int mode = MODE_INIT;                       // 当前模式
    private String originalName = "";                   // 原来的项目名称
    /**
     * -1 means no entry. The value is returned as PRIMARY_KEY in every result, cancels included.
     */
    private long primaryKey = -1L;                      // 当前打开活动的主键
    
    /**
     * Edit fields are bound only in create and edit mode, and the text views only in view mode.
     * The other set stays null.
     */
    EditText itemNameEdit;                              // 项目名称编辑框
    EditText codeEdit;                                  // 密码编辑框
    EditText noteEdit;                                  // 备注编辑内容
    TextView itemNameText;                              // 项目名称信息框
    TextView codeText;                                  // 密码信息框
    TextView noteText;                                  // 备注信息框

    /**
     * 监听确认按钮点击事件
     */
    private View.OnClickListener okClickListener = new View.OnClickListener() {

        @Override
        public final void onClick(View v) 
        {
            long count;

            // 检查有无输入项目名称
            String itemValue = itemNameEdit.getText().toString().trim();
            if (itemValue.length() == 0) 
            {
                AlertDialogFragment.show(CgPinDetailsActivity.this,
                        "INFO_INVALID_NAME_DLG_TAG",
                        getString(R.string.info_title),
                        getString(R.string.info_invalid_name_warn),
                        "", "",
                        getString(R.string.ok));

                // 指导用户输入有效名称
                itemNameEdit.requestFocus();
                return;
            }

            // Code and note are trimmed like the name before they are saved.
            String codeValue = codeEdit.getText().toString().trim();
            String note = noteEdit.getText().toString().trim();

            // 检查是否有另一个账户具有相同的名称，
            // 如果是这样，停止创建条目
            count = CgApplication.getInstance().database.countItemEntries(
                    CryptoUtil.KeyType.SECONDARY_KEY, itemValue);
            // In create mode, any entry with the same name blocks creation. In edit mode a match
            // is allowed only when the name equals originalName, so an entry can keep its own
            // name. For example, renaming "A" to an existing "B" is refused.
            if (mode == MODE_CREATE_NEW) 
            {
                if (count != 0L) 
                {
                    AlertDialogFragment.show(CgPinDetailsActivity.this,
                            "INFO_DUPLICATE_NAME_DLG_TAG",
                            getString(R.string.info_title),
                            getString(R.string.info_duplicate_name_entry_warn),
                            "", "",
                            getString(R.string.ok));

                    // 指导用户输入有效名称
                    itemNameEdit.requestFocus();
                    return;
                }

                // 创建新的 PinEntry 对象
                PinEntry ia = new PinEntry();
                ia.title.value = itemValue;
                ia.code.value = codeValue;
                ia.note.value = note;

                // 插入记录并获取主键
                primaryKey = CgApplication.getInstance().database.insertPinEntry(ia);
                // -1 is handled as a failed insert. The cancel result then also carries -1 as
                // PRIMARY_KEY.
                if (primaryKey != -1L) 
                {
                    finishWithResult(Activity.RESULT_OK);

                } 
                else 
                {
                    finishWithResult(Activity.RESULT_CANCELED);
                }

            } 
            else 
            {
                if (count != 0L) 
                {
                    if (!itemValue.equals(originalName)) 
                    {
                        AlertDialogFragment.show(CgPinDetailsActivity.this,
                                "INFO_DUPLICATE_NAME_DLG_TAG",
                                getString(R.string.info_title),
                                getString(R.string.info_duplicate_name_entry_warn),
                                "", "",
                                getString(R.string.ok));

                        // 指导用户输入有效名称
                        itemNameEdit.requestFocus();
                        return;
                    }
                }

                // 从数据库加载先前创建的 PinEntry
                PinEntry pinv = loadPinEntry();
                // If the entry can no longer be loaded, nothing is saved and the activity stays
                // open with no message.
                if (pinv == null) 
                {
                    return;
                }

                // 更新值
                pinv.title.value = itemValue;
                pinv.code.value = codeValue;
                pinv.note.value = note;

                // 更新记录并返回结果
                boolean success = CgApplication.getInstance().database.updatePinEntry(pinv);
                if (success) 
                {
                    finishWithResult(Activity.RESULT_OK);
                } 
                else 
                {
                    finishWithResult(Activity.RESULT_CANCELED);
                }
            }
        }
    };

    /**
     * 监听取消按钮点击事件
     */
    private View.OnClickListener cancelClickListener =  new View.OnClickListener() {

        @Override
        public final void onClick(View v) 
        {
            // 不做任何改变结束活动
            finishWithResult(Activity.RESULT_CANCELED);
        }
    };

    /**
     * 监听项目名称长按事件
     */
    private View.OnLongClickListener itemNameLongClickListener = new View.OnLongClickListener() {

        @Override
        public final boolean onLongClick(View view) 
        {
            // 复制标题文本到剪贴板
            copyToClipboard((TextView) view);
            // 返回 true 表示当前点击事件已被消耗
            return true;
        }
    };

    /**
     * 监听密钥长按事件
     */
    private View.OnLongClickListener codeLongClickListener = new View.OnLongClickListener() {

        @Override
        public final boolean onLongClick(View view) 
        {
            // 复制密码文本到剪贴板
            copyToClipboard((TextView) view);
            // 返回 true 表示当前点击事件已被消耗
            return true;
        }
    };

    /**
     * 监听备注长按事件
     */
    private View.OnLongClickListener noteLongClickListener = new View.OnLongClickListener() {

        @Override
        public final boolean onLongClick(View view) 
        {
            // 复制到备注到剪贴板
            copyToClipboard((TextView) view);
            // 返回 true 表示当前点击事件已被消耗
            return true;
        }
    };

    /**
     * 完成并返回结果
     */
    private void finishWithResult(int resultCode) 
    {

        // The caller always receives PRIMARY_KEY, including for cancels and failures.
        Intent intent = new Intent();

        // 保存当前活动的主键
        intent.putExtra("PRIMARY_KEY", primaryKey);

        setResult(resultCode, intent);
        finish();
    }

    /**
     * 加载 PIN 码实体
     */
    private PinEntry loadPinEntry() 
    {
        return CgApplication.getInstance().database.getPinEntry(
                CryptoUtil.KeyType.SECONDARY_KEY, primaryKey);
    }

    /**
     * 对话框点击监听
     */
    @Override
    public final void onResult(String strType, int which, CharSequence input) 
    {
        // Neither info dialog needs follow-up. Focus was already moved to the name field when it
        // was shown.
        if (strType.equals("INFO_DUPLICATE_NAME_DLG_TAG")) {
            return;

        } else if (strType.equals("INFO_INVALID_NAME_DLG_TAG")){
            return;
        }
        return;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // The intent action must be one of the three below. Any other action cancels and finishes
        // before any view is bound.
        super.onCreate(savedInstanceState);
        
        // 找出要创建什么的意图
        Intent intent = getIntent();
        // 根据意图决定显示的界面
        if (intent.getAction().equals("com.zenvaria.codeguard.pro.create_new_pin_entry")) 
        {
            // 创建可编辑视图并获取输入
            mode = MODE_CREATE_NEW;
            setContentView(R.layout.pin_details_edit);
        } 
        else if (intent.getAction().equals("com.zenvaria.codeguard.pro.edit_pin_entry")) 
        {
            // 创建可编辑视图并获取输入
            mode = MODE_EDIT;
            setContentView(R.layout.pin_details_edit);
        } 
        else if (intent.getAction().equals("com.zenvaria.codeguard.pro.view_pin_entry")) 
        {
            // 创建只读视图与输出
            mode = MODE_VIEW;
            setContentView(R.layout.pin_details_view);
        } 
        else 
        {
            // 未知的意图，取消并结束
            finishWithResult(Activity.RESULT_CANCELED);
            // 退出执行
            return;
        }

        // 绑定到编辑框
        if (mode == MODE_EDIT || mode == MODE_CREATE_NEW) 
        {
            itemNameEdit = (EditText) findViewById(R.id.item_name_edit);
            codeEdit = (EditText) findViewById(R.id.code_edit);
            noteEdit = (EditText) findViewById(R.id.note_edit);

            // 按钮
            Button cancelBtn = (Button) findViewById(R.id.cancel_btn);
            Button okBtn = (Button) findViewById(R.id.ok_btn);

            // 监听按钮
            cancelBtn.setOnClickListener(cancelClickListener);
            okBtn.setOnClickListener(okClickListener);

        } 
        else 
        {
            itemNameText = (TextView) findViewById(R.id.item_name_text);
            codeText = (TextView) findViewById(R.id.code_text);
            noteText = (TextView) findViewById(R.id.note_text);

            // 监听长按事件
            itemNameText.setOnLongClickListener(itemNameLongClickListener);
            codeText.setOnLongClickListener(codeLongClickListener);
            noteText.setOnLongClickListener(noteLongClickListener);
        }

        // 在编辑框填入数据
        if (mode == MODE_EDIT || mode == MODE_VIEW) 
        {
            // 检查意图来电是否提供了主键
            primaryKey = intent.getLongExtra("PRIMARY_KEY", -1L);
            // Edit and view need a PRIMARY_KEY extra. Without one, or when the entry cannot be
            // loaded, the activity cancels.
            if (primaryKey == -1L) 
            {
                finishWithResult(Activity.RESULT_CANCELED);
                return;
            }

            // 获取数据
            PinEntry pinEntry = loadPinEntry();
            if (pinEntry == null) 
            {
                finishWithResult(Activity.RESULT_CANCELED);
                return;
            }

            // 存储原始名称
            originalName = pinEntry.title.value.trim();

            // 初始化文本编辑框
            if (mode == MODE_EDIT) 
            {
                // The title is trimmed here as in originalName, so an unchanged name passes the
                // duplicate check. Code and note are shown as stored.
                itemNameEdit.setText(pinEntry.title.value.trim());
                codeEdit.setText(pinEntry.code.value);
                noteEdit.setText(pinEntry.note.value);

            } 
            else 
            {
                // 初始化文本框
                itemNameText.setText(pinEntry.title.value.trim());
                codeText.setText(pinEntry.code.value);
                noteText.setText(pinEntry.note.value);
            }
        }
    }

    @Override
    public void onDestroy() 
    {
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
    }

    @Override
    public void onResume() 
    {
        super.onResume();
        
        // 如果数据库是锁定时避免信息泄漏退出
        if (CgApplication.getInstance().locked) 
        {
            // While the app is locked, this finishes so that an entry is not shown before the
            // password is entered again.
            finish();
            // 退出执行
            return;
        }
        
        // 当查看注释时提供有关如何复制信息的消息
        if (mode == MODE_VIEW) 
        {
            Toast.makeText(this, R.string.clipboard_howto_copy_info, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStart() 
    {
        // View mode has no edit fields, so focus is set only in the two edit modes.
        super.onStart();

        // 将焦点设置到合适的个体编辑字段
        if (mode == MODE_CREATE_NEW) 
        {
            // 项目名称编辑框请求焦点
            itemNameEdit.requestFocus();
        } 
        else if (mode == MODE_EDIT) 
        {
            // 密码编辑框请求焦点
            codeEdit.requestFocus();
        }
    }

    @Override
    public void onStop() 
    {
        super.onStop();
    }
}
