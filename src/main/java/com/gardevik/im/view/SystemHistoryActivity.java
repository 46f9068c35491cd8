/*
 * Shows the stored system messages twenty to a page, lets the user page through them, open one in
 * an in-app browser, or delete them all. onCreate and handler message 1016 count the messages and
 * jump to the last page. The paging buttons change page, start and endLen, and every reload goes
 * through getData, which asks SystemMessageService for that slice and builds one map per row for
 * MainBaseAdapter. getData also refills mAppnameList row by row through getMsgUrl, and onItemClick
 * reads it back by list position, so the two lists are always rebuilt together. Shared services
 * and screens come from the ActivityManagerUtil registry, and results from ThreadCallback, dialogs
 * and child screens reach the list through mHandler message codes.
 */
package com.gardevik.im.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardevik.im.adapter.MainBaseAdapter;
import com.gardevik.im.bean.CollAppInfo;
import com.gardevik.im.bean.Constants;
import com.gardevik.im.bean.SystemMessageBean;
import com.gardevik.im.service.BroadcaseService;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.OfficeService;
import com.gardevik.im.service.SystemMessageService;
import com.gardevik.im.service.TalkService;
import com.gardevik.im.service.ThreadCallback;
import com.gardevik.im.util.ActivityManagerUtil;
import com.gardevik.im.util.DialogUtil;
import com.gardevik.im.util.UpdateUI;
import com.gardevik.im.util.Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能描述：系统消息列表
 */
public class SystemHistoryActivity extends Activity implements OnClickListener,
        OnItemClickListener, ThreadCallback {
    /** 消息列表 */
    private ListView mSystem_listView;

    /** 消息适配器 */
    private MainBaseAdapter mBaseAdapter;

    /** 系统消息业务类 */
    private SystemMessageService mSystemMessageService;

    /** 会话业务类 */
    private TalkService mTalkService;

    /** 员工业务类 */
    private EmployeeService mEmployeeService;

    /** 首页按钮 */
    private LinearLayout mSystemhistory_firstpage;

    /** 上一页按钮 */
    private LinearLayout mSystemhistory_uppage;

    /** 下一页按钮 */
    private LinearLayout mSystemhistory_nextpage;

    /** 末页按钮 */
    private LinearLayout mSystemhistory_lastpage;

    /** 空列表布局 */
    private LinearLayout mSystemhistory_emptylayout;

    /** 清空按钮 */
    private LinearLayout mSystemhistory_delete;

    /** 系统消息条数 */
    private long mCount;

    /** 当前页 */
    private long page;

    /** 页数 */
    private long pageNumber;

    /** 起始条 */
    private long start;

    /** 分页条数 */
    private long endLen;

    /** 应用名称列表 */
    private List<String> mAppnameList;

    /** 主界面 */
    private MainTabActivity mMainTabActivity;

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAppnameList = new ArrayList<String>();
        // requestWindowFeature has to run before setContentView, because Android rejects window
        // features requested after the content is set; the custom title feature is requested first
        // for that reason.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.systemhistory);
        // Constants.currentPage names this screen while it is open; onDestroy sets it to
        // "SystemMessageActivity" when the screen closes.
        Constants.currentPage = "SystemHistoryActivity";
        // Registering under this key lets other code find the live screen through the registry;
        // onDestroy removes the entry again.
        ActivityManagerUtil.putObject("SystemHistoryActivity", this);

        // 员工业务类
        mEmployeeService = (EmployeeService) ActivityManagerUtil
                .getObject("EmployeeService");
        // Get-or-create: reuse the shared EmployeeService from the registry, or build one and
        // store it so later lookups get the same instance.
        if (mEmployeeService == null) {
            mEmployeeService = new EmployeeService();
            ActivityManagerUtil.putObject("EmployeeService", mEmployeeService);
        }

        // 标题栏
        new UpdateUI().setTitleBar(this,
                R.drawable.titlebar_button_background2,
                getString(R.string.talk_titlebar__button),
                getString(R.string.systemmessagehistory_title), null, this,
                null);

        // getMsgUrl reads mCollAppInfos from this object for every row, so it has to be set before
        // getData runs below.
        mMainTabActivity = (MainTabActivity) ActivityManagerUtil
                .getObject("MainTabActivity");

        // 系统消息业务类
        mSystemMessageService = (SystemMessageService) ActivityManagerUtil
                .getObject("SystemMessageService");
        if (mSystemMessageService == null) {
            mSystemMessageService = new SystemMessageService(this);
            ActivityManagerUtil.putObject("SystemMessageService",
                    mSystemMessageService);
        }

        // 会话业务类
        mTalkService = (TalkService) ActivityManagerUtil
                .getObject("TalkService");
        if (mTalkService == null) {
            mTalkService = new TalkService(SystemHistoryActivity.this);
            ActivityManagerUtil.putObject("TalkService", mTalkService);

        }

        // 消息列表
        mSystem_listView = (ListView) findViewById(R.id.systemhistory_listView);

        // 分页显示
        mCount = mSystemMessageService.getCount(); // 显示要分页的那些数据的条数
        // Pages hold 20 rows and the page count is rounded up: mCount 45 gives 45/20 = 2 with
        // remainder 5, so 3 pages, while mCount 40 gives exactly 2.
        pageNumber = (mCount % 20 == 0) ? (mCount / 20) : ((mCount / 20) + 1); // 页数
        // page is zero-based and the screen opens on the last page: with 3 pages, page is 2 and
        // the slice offset start is 40.
        page = pageNumber - 1;
        start = 20 * page;
        endLen = 20;
        // endLen is the slice length passed to getScrollData and is cut to the total only when
        // fewer than 20 messages exist, e.g. mCount 7 gives endLen 7. With no messages, pageNumber
        // is 0, page is -1, start is -20 and endLen is 0.
        if (endLen > mCount) {
            endLen = mCount;
        }

        // 首页按钮
        mSystemhistory_firstpage = (LinearLayout) findViewById(R.id.systemhistory_firstpage);
        // All four paging buttons, the clear button and the title bar button route to this
        // activity's onClick, which switches on the view id.
        mSystemhistory_firstpage.setOnClickListener(this);

        // 上一页按钮
        mSystemhistory_uppage = (LinearLayout) findViewById(R.id.systemhistory_uppage);
        mSystemhistory_uppage.setOnClickListener(this);

        // 下一页按钮
        mSystemhistory_nextpage = (LinearLayout) findViewById(R.id.systemhistory_nextpage);
        mSystemhistory_nextpage.setOnClickListener(this);

        // 末页按钮
        mSystemhistory_lastpage = (LinearLayout) findViewById(R.id.systemhistory_lastpage);
        mSystemhistory_lastpage.setOnClickListener(this);

        // 清空按钮
        mSystemhistory_delete = (LinearLayout) findViewById(R.id.systemhistory_delete);
        mSystemhistory_delete.setOnClickListener(this);

        // 当前页
        String titletext = (pageNumber == 0 ? 1 : pageNumber) + "/"
                + (pageNumber == 0 ? 1 : pageNumber);
        // With no pages the title has no counter; otherwise it ends in "(n/n)" because the screen
        // starts on the last page, e.g. "(3/3)".
        if (pageNumber == 0) {
            new UpdateUI().setTitleBar(this,
                    R.drawable.titlebar_button_background2,
                    getString(R.string.talk_titlebar__button),
                    getString(R.string.systemmessagehistory_title), null, this,
                    null);
        } else {
            new UpdateUI()
                    .setTitleBar(
                            this,
                            R.drawable.titlebar_button_background2,
                            getString(R.string.talk_titlebar__button),
                            getString(R.string.systemmessagehistory_title)
                                    + "(" + titletext + ")", null, this, null);
        }

        // 调用MAP适配MainBaseAdapter填充view
        mBaseAdapter = new MainBaseAdapter(this, R.layout.systemhistory_list_item,
                getViewIds(), getData());
        mSystem_listView.setAdapter(mBaseAdapter);

        // 条目点击事件
        mSystem_listView.setOnItemClickListener(SystemHistoryActivity.this);

        // The empty-state layout and the list are shown one at a time, depending on whether the
        // first loaded page produced any rows.
        mSystemhistory_emptylayout = (LinearLayout) findViewById(R.id.systemhistory_emptylayout);
        if (mBaseAdapter.mDataList.size() > 0) {
            mSystemhistory_emptylayout.setVisibility(View.GONE);
            mSystem_listView.setVisibility(View.VISIBLE);
        } else {
            mSystemhistory_emptylayout.setVisibility(View.VISIBLE);
            mSystem_listView.setVisibility(View.GONE);
        }

    }

    /**
     * 功能描述：点击事件
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // The paging cases act only when there is more than one page and the move is possible, so
        // first or previous on page 0, and next or last on the final page, do nothing.
        switch (v.getId()) {
        case R.id.systemhistory_firstpage:
            // page > 0 means the first page is not already shown. The old list is cleared before
            // getData replaces the adapter's list, and notifyDataSetChanged makes the ListView
            // redraw from the new one.
            if (pageNumber > 1 && page > 0) {
                page = 0;
                start = 0;
                endLen = 20;
                mBaseAdapter.mDataList.clear();
                mBaseAdapter.mDataList = getData();
                mBaseAdapter.notifyDataSetChanged();
                // The counter shown is one-based: page 0 of 3 pages displays "(1/3)".
                new UpdateUI().setTitleBar(
                        this,
                        R.drawable.titlebar_button_background2,
                        getString(R.string.talk_titlebar__button),
                        getString(R.string.systemmessagehistory_title) + "("
                                + (page + 1) + "/" + pageNumber + ")", null,
                        this, null);
            }

            break;
        case R.id.systemhistory_uppage:
            if (pageNumber > 1 && page > 0) {
                // Steps back one page: from page 2, page becomes 1 and start becomes 20.
                page = page - 1;
                start = 20 * page;
                endLen = 20;
                mBaseAdapter.mDataList.clear();
                mBaseAdapter.mDataList = getData();
                mBaseAdapter.notifyDataSetChanged();
                new UpdateUI().setTitleBar(
                        this,
                        R.drawable.titlebar_button_background2,
                        getString(R.string.talk_titlebar__button),
                        getString(R.string.systemmessagehistory_title) + "("
                                + (page + 1) + "/" + pageNumber + ")", null,
                        this, null);

            }
            break;
        case R.id.systemhistory_nextpage:
            // Next is allowed while page + 1 is below pageNumber: page 1 of 3 moves to page 2 with
            // start 40.
            if (pageNumber > 1 && (page + 1) < pageNumber) {
                page = page + 1;
                start = 20 * page;
                endLen = 20;
                if (endLen > mCount) {
                    endLen = mCount;
                }
                mBaseAdapter.mDataList.clear();
                mBaseAdapter.mDataList = getData();
                mBaseAdapter.notifyDataSetChanged();
                new UpdateUI().setTitleBar(
                        this,
                        R.drawable.titlebar_button_background2,
                        getString(R.string.talk_titlebar__button),
                        getString(R.string.systemmessagehistory_title) + "("
                                + (page + 1) + "/" + pageNumber + ")", null,
                        this, null);
            }
            break;
        case R.id.systemhistory_lastpage:
            // Uses the same guard as next, but jumps straight to page pageNumber - 1 instead of
            // stepping by one.
            if (pageNumber > 1 && (page + 1) < pageNumber) {
                page = (pageNumber - 1);
                start = 20 * page;
                endLen = 20;
                if (endLen > mCount) {
                    endLen = mCount;
                }
                mBaseAdapter.mDataList.clear();
                mBaseAdapter.mDataList = getData();
                mBaseAdapter.notifyDataSetChanged();
                new UpdateUI().setTitleBar(
                        this,
                        R.drawable.titlebar_button_background2,
                        getString(R.string.talk_titlebar__button),
                        getString(R.string.systemmessagehistory_title) + "("
                                + (page + 1) + "/" + pageNumber + ")", null,
                        this, null);

            }
            break;
        case R.id.systemhistory_delete:
            // The confirmation is offered only when the count taken in onCreate or in the last
            // 1016 reload is above zero.
            if (mCount > 0) {
                showDialogs(R.layout.systemmessage_dialog);
            }
            break;
        // left_button closes the screen with result code 1, the same result the back key returns
        // to the caller.
        case R.id.left_button:
            this.setResult(1);
            this.finish();
            break;
        default:
            break;
        }

    }

    /**
     * 功能描述：点击返回按钮
     * 
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with result 1 and consumes the key; every other key returns false without
        // being passed to the superclass handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.setResult(1);
            this.finish();
            return true;
        }
        return false;
    }

    /**
     * 功能描述：获取消息列表布局信息，顺序与getData放入行的顺序一致：MainBaseAdapter按放入顺序把值填进这些控件
     * 
     * @return
     */
    private List<Integer> getViewIds() {
        // Six ids, one for each key getData puts in a row, in the same order: id, headimg,
        // sendname, content, talkdate, msgurl.
        List<Integer> viewIds = new ArrayList<Integer>();
        viewIds.add(R.id.systemhistory_list_id);
        viewIds.add(R.id.systemhistory_list_imageView);
        viewIds.add(R.id.systemhistory_list_textView_title);
        viewIds.add(R.id.systemhistory_list_textView_content);
        viewIds.add(R.id.systemhistory_list_textView_date);
        viewIds.add(R.id.systemhistory_list_url);
        return viewIds;
    }

    /**
     * 功能描述：获取系统消息列表内容
     * 
     * @return
     */
    private List<Map<String, Object>> getData() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // Clearing here keeps mAppnameList index-aligned with the rows about to be built, because
        // onItemClick indexes both by the same position.
        mAppnameList.clear();

        Map<String, Object> map = new LinkedHashMap<String, Object>();
        List<SystemMessageBean> mlist = mSystemMessageService.getScrollData(
                start, endLen, true);
        // Each row is a fresh LinkedHashMap, so its keys keep insertion order and line up with the
        // id order from getViewIds.
        for (SystemMessageBean systemMessageBean : mlist) {
            map = new LinkedHashMap<String, Object>();
            // The id is stored as text; onItemClick and startBrowser parse it back with
            // Integer.parseInt.
            map.put("id", systemMessageBean.getId() + "");

            // Only notRead == 1 gives the new icon; every other value gives the read icon. The
            // drawable id is stored as an Integer and compared again in onItemClick.
            if (systemMessageBean.getNotRead() == 1) {

                map.put("headimg", R.drawable.system_new);
            } else {
                map.put("headimg", R.drawable.system_read);

            }
            map.put("sendname", systemMessageBean.getMsgTitle());
            // Only the first line of the message is previewed: sender "HR" with content
            // "Approved\nSee form" gives "HR:Approved".
            map.put("content", systemMessageBean.getSendName() + ":"
                    + systemMessageBean.getMsgContent().split("\n")[0]);

            map.put("talkdate",
                    UpdateUI.parseDate(systemMessageBean.getTalkdate(), "other")); // 时间
            // The returned url is not used here; the call is made so that mAppnameList gains one
            // entry for this row, either the app name or an empty string.
            getMsgUrl(systemMessageBean.getAppCode());

            // The link starts with Constants.T6_SERVER, and each SSO parameter is appended only if
            // missing: "a.do?x=1" becomes server + "/a.do?x=1&sso=1&ssoProvider=TokenSSO&", while
            // "a.do?x=1&sso=1" gains only the provider part and the trailing "&".
            map.put("msgurl",
                    Constants.T6_SERVER
                            + "/"
                            + systemMessageBean.getMsgUrl()
                            + (systemMessageBean.getMsgUrl().contains("&sso=1") ? ""
                                    : "&sso=1")
                            + (systemMessageBean.getMsgUrl().contains(
                                    "&ssoProvider=TokenSSO") ? ""
                                    : "&ssoProvider=TokenSSO") + "&");
            list.add(map);

        }
        return list;
    }

    /**
     * 功能描述：获取网址
     * 
     * @param appCode 应用代码
     * @return
     */
    private String getMsgUrl(String appCode) {

        // Returns the url of the first app whose module sign equals appCode, ignoring case.
        // Returns null when the list is null or nothing matches. Each call adds one entry to
        // mAppnameList: the matched app name, or an empty entry when nothing matches.
        if (mMainTabActivity.mCollAppInfos != null) {
            for (CollAppInfo collAppInfo : mMainTabActivity.mCollAppInfos) {

                // Both sides are lower-cased before comparing, so appCode "Mail" matches a module
                // sign "MAIL".
                if (collAppInfo.getAppModuleSign().toLowerCase()
                        .equals(appCode.toLowerCase())) {
                    mAppnameList.add(collAppInfo.getAppName());
                    return collAppInfo.getUrl();
                }
                
            }
        }

        // For rows with no matching app, onItemClick later passes this empty string as the browser
        // title.
        mAppnameList.add("");
        return null;
    }

    /**
     * 功能描述：初始化弹框
     * 
     * @param layout 弹框布局信息
     */
    private void showDialogs(int layout) {

        // Builds the clear-all confirmation from the given layout; its delete and cancel buttons
        // are looked up inside the dialog, so that layout has to contain both ids.
        final Dialog dialog = DialogUtil.showDialog(
                SystemHistoryActivity.this,
                getLayoutInflater().inflate(layout, null), "coversation");
        Button conversation_logout = (Button) dialog
                .findViewById(R.id.systemmessage_delete);
        conversation_logout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Confirming deletes every stored system message, empties the visible rows,
                // removes the related conversation and then closes the screen with result 1.
                dialog.dismiss();
                mSystemMessageService.deleteAll();
                mBaseAdapter.mDataList.clear();

                MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
                        .getObject("MainTabActivity");

                // BroadcaseService is fetched, or created and registered if absent; this handler
                // makes no further call on it.
                BroadcaseService broadcaseService = (BroadcaseService) ActivityManagerUtil
                        .getObject("BroadcaseService");
                if (broadcaseService == null) {
                    broadcaseService = new BroadcaseService(
                            SystemHistoryActivity.this);
                    ActivityManagerUtil.putObject("BroadcaseService",
                            broadcaseService);
                }
                // 清空会话
                mTalkService.deleteConversation(mTalkService
                        .getConversationByEmployee(-2, 0));
                // The main tab's new-message marker is hidden only when TalkService reports no new
                // message left after the conversation is deleted.
                if (!mTalkService.isNewMessage()) {
                    mainTabActivity.hideNewImage();
                }

                SystemHistoryActivity.this.setResult(1);
                SystemHistoryActivity.this.finish();

            }
        });
        Button conversation_cancel = (Button) dialog
                .findViewById(R.id.conversation_cancel);
        conversation_cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog; no data changes.
                dialog.dismiss();

            }
        });

    }

    /**
     * 功能描述：listview的列点击监听事件
     * 
     * @param parent
     * @param view
     * @param position
     * @param rowId
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long rowId) {
        // 系统消息业务类
        SystemMessageService mSystemMessageService = (SystemMessageService) ActivityManagerUtil
                .getObject("SystemMessageService");
        // A local SystemMessageService is looked up from the registry, and created and stored if
        // absent, instead of using the field.
        if (mSystemMessageService == null) {
            mSystemMessageService = new SystemMessageService(
                    SystemHistoryActivity.this);
            ActivityManagerUtil.putObject("SystemMessageService",
                    mSystemMessageService);
        }
        // 应用业务类
        OfficeService mOfficeService = (OfficeService) ActivityManagerUtil
                .getObject("OfficeService");
        // Same get-or-create pattern for the OfficeService that supplies the known app codes.
        if (mOfficeService == null) {
            mOfficeService = new OfficeService(SystemHistoryActivity.this);
            ActivityManagerUtil.putObject("OfficeService", mOfficeService);
        }

        // The app code is looked up from the row's id. The message opens only if
        // Util.isSupportMobile accepts that code or it is one of OfficeService's codes; a null
        // code list just skips the second test.
        List<String> appCodes = mOfficeService.getAllAppCode();
        int id = Integer.parseInt(mBaseAdapter.mDataList.get(position).get(
                "id").toString());
        String appCode = mSystemMessageService.findAppCode(id);
        if (Util.isSupportMobile(appCode)
                || (appCodes != null && appCodes.contains(appCode))) {

            // The browser title is the app name stored at the same position in mAppnameList, or an
            // empty string when that list is shorter than the rows.
            startBrowser(
                    position,
                    mBaseAdapter.mDataList.get(position).get("msgurl")
                            .toString(), mAppnameList.size() > position ? mAppnameList
                            .get(position) : "");
        } else {

            // 该操作不被支持
            showDialogSupport(SystemHistoryActivity.this,
                    getString(R.string.isSupportMobile),
                    getString(R.string.login_dialogbutton), id);

        }
        // 跳转完成后修改图标
        if (R.drawable.system_new == Integer.parseInt(mBaseAdapter.mDataList
                .get(position).get("headimg").toString())) {
            // Whichever branch ran, a row still showing the new icon is switched to the read icon
            // in the adapter's data and redrawn.
            mBaseAdapter.mDataList.get(position).put("headimg",
                    R.drawable.system_read);
            mBaseAdapter.notifyDataSetChanged();
        }

    }

    /**
     * 功能描述：弹框
     * 
     * @param message 显示内容
     * @param button 按钮名称
     */
    public void showDialogSupport(final Activity context, String message,
            String button, final int id) {
        // Shows a message with a single button; setCancelable(false) means back or an outside
        // touch cannot close it, only the button can.
        final Dialog dialog = DialogUtil.showDialog(context, context
                .getLayoutInflater().inflate(R.layout.login_dialog, null), "");
        dialog.setCancelable(false);
        TextView login_dialogmessage = (TextView) dialog
                .findViewById(R.id.login_dialogmessage);
        login_dialogmessage.setText(message);
        Button login_dialogbutton = (Button) dialog
                .findViewById(R.id.login_dialogbutton);
        login_dialogbutton.setText(button);
        login_dialogbutton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                SystemMessageService mSystemMessageService = (SystemMessageService) ActivityManagerUtil
                        .getObject("SystemMessageService");
                if (mSystemMessageService == null) {
                    mSystemMessageService = new SystemMessageService(context);
                    ActivityManagerUtil.putObject("SystemMessageService",
                            mSystemMessageService);
                }
                // On press, the record with this id is changed through updata(0, id), and handler
                // code 2 reloads the current page so the row reflects the stored change.
                mSystemMessageService.updata(0, id);
                mHandler.sendEmptyMessage(2);

            }
        });
    }

    /**
     * 功能描述：线程回调
     * 
     * @see com.gardevik.im.service.ThreadCallback#onCallback(java.lang.Object,
     *      boolean, int)
     */
    @Override
    public void onCallback(Object object, boolean success, int callid) {
        // Callbacks are dropped once onDestroy has nulled mHandler; otherwise the work is handed
        // to mHandler so list and dialog changes run on the handler's thread.
        if (mHandler != null) {
            MainTabActivity mainTabActivity = (MainTabActivity) ActivityManagerUtil
                    .getObject("MainTabActivity");
            Message msg = new Message();
            switch (callid) {

            case 1016:
                msg.what = 1016;
                msg.obj = object;
                mHandler.sendMessage(msg);
                break;
            case 1023:
                // Code 1023 ends the session: the main tab's network flag is cleared, logout,
                // clientClose and deleteAutoLogin run, and the main tab leaves the registry before
                // message 4 shows the forced-quit notice.
                mainTabActivity.mNetRequest = false;
                // 注销登录
                mEmployeeService.logout();
                mEmployeeService.clientClose();
                mEmployeeService.deleteAutoLogin(SystemHistoryActivity.this);
                ActivityManagerUtil.remove("MainTabActivity");
                msg.what = 4;
                msg.obj = object;
                mHandler.sendMessage(msg);
                break;

            default:
                break;
            }

        }

    }

    /**
     * 
     * 功能描述：跳转页面
     * 
     * @param position 索引
     */
    private void startBrowser(int position, String url, String title) {
        // Opens ShortcutBrowser only while Constants.currentLoginState is true, passing the url,
        // title, row id and current icon; the child's result comes back in onActivityResult.
        if (Constants.currentLoginState) {
            Intent intent = new Intent();
            intent.setClass(this, ShortcutBrowser.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            intent.putExtra("type", "office");
            intent.putExtra("id", Integer.parseInt(mBaseAdapter.mDataList.get(
                    position).get("id").toString()));
            intent.putExtra("headimg", Integer.parseInt(mBaseAdapter.mDataList
                    .get(position).get("headimg").toString()));
            startActivityForResult(intent, 1);
        } else {

            // When not logged in, a plain notice dialog is shown instead and nothing is opened.
            DialogUtil.showDialog(this,
                    getString(R.string.shortcut_neterror),
                    getString(R.string.login_dialogbutton));
        }
    }

    /**
     * 功能描述：获取返回结果
     * 
     * @param requestCode 请求代码
     * @param resultCode 结果代码
     * @param data 数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked: any child that finishes with 1 triggers handler code 2,
        // which reloads the current page.
        switch (resultCode) {
        case 1:
            mHandler.sendEmptyMessage(2);
            break;

        default:
            break;
        }

    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Pending messages are removed before mHandler is nulled, and the null is what makes
        // onCallback drop any later callback.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        ActivityManagerUtil.remove("SystemHistoryActivity");
        Constants.currentPage = "SystemMessageActivity";
        if (mAppnameList != null) {
            mAppnameList.clear();
            mAppnameList = null;
        }
        mSystemMessageService = null;
        if (mBaseAdapter != null) {
            // The adapter's own onDestroy runs before the reference is dropped.
            mBaseAdapter.onDestroy();
            mBaseAdapter = null;
        }
        mMainTabActivity = null;
        mSystemhistory_firstpage = null;
        mSystemhistory_uppage = null;
        mSystemhistory_nextpage = null;
        mSystemhistory_lastpage = null;
        mSystemhistory_delete = null;
        page = 0;
        pageNumber = 0;
        start = 0;
        endLen = 0;
        mCount = 0;
        mTalkService = null;
        mEmployeeService = null;
        super.onDestroy();

    }

    /**
     * Built during construction without a Looper argument, so it handles messages on the looper of
     * the thread that created the activity.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

            case 4:
                // Message 4 carries the string from the 1023 callback. Util.getReason pulls a
                // reason out of it, and that reason has to parse as an int for the forced-quit
                // dialog.
                String content = (String) msg.obj;
                int flag = Integer.parseInt(Util.getReason(content));
                // 强制退出弹框提示
                DialogUtil.showForceQuitDialog(SystemHistoryActivity.this, flag);

            // Case 4 has no break, so after its dialog control continues here. 1016 recounts the
            // messages, returns to the last page and reloads it with the same arithmetic as
            // onCreate.
            case 1016:
                mCount = mSystemMessageService.getCount(); // 显示要分页的那些数据的条数
                pageNumber = (mCount % 20 == 0) ? (mCount / 20)
                        : ((mCount / 20) + 1); // 页数
                page = pageNumber - 1;
                start = 20 * page;
                endLen = 20;

                if (endLen > mCount) {
                    endLen = mCount;
                }
                // 当前页
                String titletext = (pageNumber == 0 ? 1 : pageNumber) + "/"
                        + (pageNumber == 0 ? 1 : pageNumber);
                if (pageNumber == 0) {
                    new UpdateUI().setTitleBar(
                            SystemHistoryActivity.this,
                            R.drawable.titlebar_button_background2,
                            getString(R.string.talk_titlebar__button),
                            getString(R.string.systemmessagehistory_title),
                            null, SystemHistoryActivity.this, null);
                } else {
                    new UpdateUI()
                            .setTitleBar(
                                    SystemHistoryActivity.this,
                                    R.drawable.titlebar_button_background2,
                                    getString(R.string.talk_titlebar__button),
                                    getString(R.string.systemmessagehistory_title)
                                            + "(" + titletext + ")", null,
                                    SystemHistoryActivity.this, null);
                }
                mBaseAdapter.mDataList.clear();
                mBaseAdapter.mDataList = getData();
                mBaseAdapter.notifyDataSetChanged();
                // Scrolls the list to the last row of the reloaded page.
                mSystem_listView.setSelection(mBaseAdapter.mDataList.size() - 1);
                break;

            // Code 2 reloads the current slice without recounting, so page, start, endLen and the
            // title stay as they are.
            case 2:
                mBaseAdapter.mDataList = getData();
                mBaseAdapter.notifyDataSetChanged();
                break;
            // Code 1 resets the title bar to the plain title without a page counter.
            case 1:
                new UpdateUI().setTitleBar(
                        SystemHistoryActivity.this,
                        R.drawable.titlebar_button_background2,
                        getString(R.string.talk_titlebar__button),
                        getString(R.string.systemmessagehistory_title), null,
                        SystemHistoryActivity.this, null);
                break;
            default:
                break;
            }
        }
    };
}
