/*
 * Static Android UI helpers for the messaging app, built around one factory that inflates a view
 * into a styled Dialog, sizes and places it by a layout type, and shows it while tolerating a dead
 * window token. Every other dialog method goes through that factory and then wires buttons to
 * actions: calling, texting or mailing a contact after a SIM check, accepting or rejecting a call
 * request, logging out, and forced exits that finish screens looked up in the ActivityManagerUtil
 * registry. Four static fields carry state between calls: a dialog reference shared by the
 * call-request and exit-confirm dialogs, a guard that keeps a single forced-group-quit dialog
 * open, a single throttled toast, and one popup menu that each new popup replaces. A pair of
 * methods stores per-user boolean flags in private preferences, and the logout flow reads one of
 * those flags to decide whether to finish or ask about push reminders.
 */
package com.gardevik.im.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.BadTokenException;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardevik.im.bean.Constants;
import com.gardevik.im.service.EmployeeService;
import com.gardevik.im.service.PushService;
import com.gardevik.im.view.GroupAddOrEditActivity;
import com.gardevik.im.view.GroupInfoActivity;
import com.gardevik.im.view.GroupListActivity;
import com.gardevik.im.view.GroupManagerActivity;
import com.gardevik.im.view.GroupMemberActivity;
import com.gardevik.im.view.LoginActivity;
import com.gardevik.im.view.OfficeActivity;
import com.gardevik.im.view.R;
import com.gardevik.im.view.TalkActivity;
import com.gardevik.im.view.TalkHistoryActivity;
import com.gardevik.im.view.VideoCallActivity;
import com.gardevik.im.widget.CustomRadioview;

/**
 * All members are static, so each of the fields below holds one app-wide instance, whichever
 * Activity opened it.
 */
public class DialogUtil {
    
    /**
     * Non-null while a toast from showToast is on screen. Later showToast calls are ignored until
     * cancelToast clears it.
     */
    private static Toast mToast;
    /**
     * The popup menu most recently opened by showPopupWindow. It is dismissed and replaced each
     * time a new one opens.
     */
    private static PopupWindow mPopupWindow;
    /**
     * Shared by showVideoCallDialog and confirmExit. Each of their buttons clears it only if it
     * still points at that button's own dialog.
     */
    private static Dialog mDialog;
    /**
     * Non-null while a forced-group-quit dialog is pending. It blocks further ones until its
     * button or dismissforceQuitGroupDialog clears it.
     */
    private static Dialog mForceQuitGroupDialog;
    
    /**
     * 
     * @param context
     * @param view
     * @param type "coversation"、"staff"、"groupapproval"底部全宽对话框,"group"顶部对话框
     * @return
     */
    public static Dialog showDialog(Context context,View view,String type){
        // Every dialog in this class is built here, so the dialogstyle theme and the key handling
        // below apply to all of them.
        Dialog dialog = new Dialog(context,R.style.dialogstyle);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        // Consumes the search key so it never reaches the dialog. Other keys pass through, so back
        // still cancels the dialog because it is cancelable.
        dialog.setOnKeyListener(new OnKeyListener() {
	        @Override
	        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	        	// Returning true marks the key event as handled; returning false lets the dialog
	        	// process it normally.
	        	if(keyCode == KeyEvent.KEYCODE_SEARCH) {
	        		return true;
	        	} else {
	        		return false;
	        	}
	        }
        });
        
        // Needs the real screen size, so the context must be an Activity, or the cast fails with
        // ClassCastException.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        
        // Bottom-style types get the full screen width and a y offset of screen height minus the
        // window's current layout height. Any other type, including "", keeps the window's default
        // size and position.
        if("coversation".equals(type) || "staff".equals(type) || "groupapproval".equals(type)){
            Window w = dialog.getWindow();
            LayoutParams lp = w.getAttributes();
            lp.width = width;
            lp.x = 0;
            lp.y = height - lp.height;
            w.setAttributes(lp);
        }else if("group".equals(type)) {
            Window w = dialog.getWindow();
            LayoutParams lp = w.getAttributes();
            // Ninety percent of the width, computed with integer division first. For example, 1085
            // / 10 = 108 and 108 * 9 = 972.
            lp.width = width/10*9;
            lp.x = 0;
            // A negative offset as large as the screen moves the window upward. The javadoc
            // describes "group" as the top-placed dialog.
            lp.y = -height - lp.height;
            w.setAttributes(lp);
        }
        // show() throws BadTokenException when the Activity's window can no longer host a dialog.
        // The exception is only logged, and the unshown dialog is still returned, so callers can
        // keep looking up views without a null check.
        try {
        	dialog.show();
        } catch(BadTokenException e) {
        	e.printStackTrace();
        }

        return dialog;
    }
    
    /**
     * 显示单选列表对话框
     * 
     * @param context
     * @param texts
     * @param resourceIds
     * @param state
     * @param width
     * @param listener
     */
    public static CustomRadioview showRadioListDialog(Activity context, String[] texts, int[] resourceIds,
            String state, int width, AdapterView.OnItemClickListener listener) {
        // Uses type "" so the dialog keeps its default size. The dialog is handed to the view
        // together with the item data and the caller's listener.
        CustomRadioview customRadioview = new CustomRadioview(context);
        final Dialog rl_dialog = DialogUtil.showDialog(context,customRadioview,"");
        rl_dialog.setCanceledOnTouchOutside(true);
        customRadioview.setOnItemClickListener(texts, resourceIds, state, width, rl_dialog, listener);
        return customRadioview;
    }
    
    /**
     * 显示群公告对话框
     * 
     * @param context
     * @param message
     */
    public static void showGroupAnnouncementDialog(final Activity context, String message){
        // Uses the "group" placement from the factory: 90% width, offset toward the top.
        final Dialog dialog = DialogUtil.showDialog(context, context.getLayoutInflater().inflate(R.layout.groupannouncement_dialog,null), "group");
        
        TextView dialog_content = (TextView)dialog.findViewById(R.id.groupannouncement_dialog_content);
        ScrollView sv=(ScrollView)dialog.findViewById(R.id.groupannouncement_scrollview);
        
        // Long announcements (255 characters or more) get a scroll view fixed at 255 pixels, so
        // the dialog doesn't grow past that. Shorter text, and a null message, wrap to their
        // content.
        if(message!=null&&message.length()>=255){
        	LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 255);
        	sv.setLayoutParams(lp);
        }else{
        	LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        	sv.setLayoutParams(lp);
        }
        dialog_content.setText(message);
        TextView dialog_ok = (TextView)dialog.findViewById(R.id.groupannouncement_dialog_ok);        
        dialog_ok.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    
    /**
     * Type 2 is an incoming request: the main button accepts it, and the reject and ignore buttons
     * are revealed. For any other type only the main button is used, and it just closes the
     * dialog. isVedio takes priority over isSound when both are 1.
     */
    public static void showVideoCallDialog(final int type, final Activity context, String msg,final int toUserId,final int isVedio, final int isSound){
    	// mDialog is shared with confirmExit. Opening either one replaces the reference, so
    	// hideVideoCallDialog acts on whichever was shown last.
    	mDialog = DialogUtil.showDialog(context, context.getLayoutInflater().inflate(R.layout.login_dialog, null), "");
    	// The listeners capture this local copy, so each button dismisses its own dialog even
    	// after mDialog has been reassigned by a later call.
    	final Dialog dialog = mDialog;

        TextView view = (TextView)mDialog.findViewById(R.id.videocall_dialog_title);
        TextView login_dialogmessage = (TextView)mDialog.findViewById(R.id.login_dialogmessage);
        login_dialogmessage.setText(msg);
        
        Button login_dialogbutton = (Button)mDialog.findViewById(R.id.login_dialogbutton);
        login_dialogbutton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	dialog.dismiss();
            	// Accepting opens VideoCallActivity as the receiving side with request code 3. The
            	// caller's simple class name is passed along as "prevactivity".
            	if(type == 2) { // 接受请求
            		if(isVedio == 1) {
            			Intent intent = new Intent();
            			intent.putExtra("type", "video");
            			intent.putExtra("userid", toUserId);
            			intent.putExtra("receive", "yes");
            			intent.putExtra("prevactivity", context.getClass().getSimpleName());
                		intent.setClass(context, VideoCallActivity.class);
                		context.startActivityForResult(intent, 3);
                	} else if(isSound == 1) {
                		Intent intent = new Intent();
            			intent.putExtra("type", "voice");
            			intent.putExtra("userid", toUserId);
            			intent.putExtra("receive", "yes");
            			intent.putExtra("prevactivity", context.getClass().getSimpleName());
                		intent.setClass(context, VideoCallActivity.class);
                		context.startActivityForResult(intent, 3);
                	}
            		
            	} 
            	// Clears the shared reference only if no newer dialog has replaced it. Otherwise
            	// hideVideoCallDialog would lose its handle on that newer dialog.
            	if(mDialog == dialog) {
            		mDialog = null;
            	}
            }
        });
        // The button texts and the extra buttons are set after the listeners are attached. This
        // works because the layout views exist as soon as the dialog is shown.
        if(type == 2) { // 接受请求
	        login_dialogbutton.setText(context.getString(R.string.videocall_dialog_msg3));
	        
	        Button videocall_dialog_reject = (Button)mDialog.findViewById(R.id.videocall_dialog_reject);
	        videocall_dialog_reject.setVisibility(View.VISIBLE);
	        videocall_dialog_reject.setOnClickListener(new OnClickListener() {
	            
	            @Override
	            public void onClick(View v) {
	            
	            	dialog.dismiss();
	            	// Reuses the EmployeeService held in the registry under "EmployeeService". If
	            	// none is there, one is created and registered so later lookups find the same
	            	// instance.
	            	EmployeeService employeeService = (EmployeeService)ActivityManagerUtil.getObject("EmployeeService");
	    			if (employeeService == null) {
	    				employeeService = new EmployeeService();
	    				ActivityManagerUtil.putObject("EmployeeService", employeeService);
	    			}
	    			employeeService.sendRejectRequest(toUserId);
	    			if(mDialog == dialog) {
	    				mDialog = null;
	    			}
	            }
	        });
	        // Ignoring closes the dialog without telling the other side, unlike reject, which
	        // sends sendRejectRequest.
	        Button videocall_dialog_ignore = (Button)mDialog.findViewById(R.id.videocall_dialog_ignore);
	        videocall_dialog_ignore.setVisibility(View.VISIBLE);
	        videocall_dialog_ignore.setOnClickListener(new OnClickListener() {
	            
	            @Override
	            public void onClick(View v) {
	            	dialog.dismiss();
	            	if(mDialog == dialog) {
	            		mDialog = null;
	            	}
	            }
	        });
        }
    }
    
    /**
     * 隐藏视频通话对话框
     */
    public static void hideVideoCallDialog() {
    	// Acts on whichever dialog last went into mDialog, which is either a call request or an
    	// exit confirmation. If that dialog is no longer showing, the reference is left in place.
    	if(mDialog != null && mDialog.isShowing()) {
    		mDialog.dismiss();
    		mDialog = null;
    	}
    }
    
    /**
     * The entry text must hold a full-width colon "：", and the number is the part after the first
     * one. For example, "Mobile：12345" gives "12345". Without that colon, index 1 does not exist
     * and an ArrayIndexOutOfBoundsException is thrown.
     */
    private static void selectType(String type, Activity context, String phone){
    	String number = phone.split("：")[1];
    	
        if("phone".equals(type)){
        	// Calls and texts need a ready SIM. Otherwise an info dialog explains the SIM state.
        	// Email skips the check.
        	if(isSimStateReady(context)) {
	        	NetworkUtil.callPhone(context, number);
        	} else {
        		showAuthorityDialog(context, getDialogMsgBySimState(context));
        	}
        }else if("sms".equals(type)){
        	if(isSimStateReady(context)) {
        		sendSms(context, number);
        	} else {
        		showAuthorityDialog(context, getDialogMsgBySimState(context));
        	}
        }else if("email".equals(type)){
        	sendMail(context, number);
        }
    }

    /**
     * 发短信
     * @param context
     * @param number
     */
    public static void sendSms(final Activity context, String number) 
    {
    	// The smsto: URI opens a new message addressed to the number.
    	Uri uri = Uri.parse("smsto:"+number);   
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);	
		// If no installed app handles the intent, nothing happens and the user gets no feedback.
		if(it.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(it);
		}
    }
    
    /**
     * 发邮件
     * @param context
     * @param number
     */
    public static void sendMail(final Activity context, String number) {
    	// The chooser lets the user pick a mail app, with the one address prefilled as the
    	// recipient.
    	Intent email = new Intent(android.content.Intent.ACTION_SEND);    
    	email.setType("plain/text");    
		String[] emailReciver = new String[] { number };    
		
		email.putExtra(android.content.Intent.EXTRA_EMAIL, emailReciver); 
		
		context.startActivity(Intent.createChooser(email, context.getString(R.string.callphone_dialog_emailsoftware)));
    }
    
    /**
     * 发文件邮件
     * @param context
     * @param localPath
     * @param fileName
     */
    public static void sendFileMail(final Context context, String localPath, String fileName){
    	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  
    	String[] tos = {};
    	String[] ccs = {};  
    	String[] bccs = {};
    	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, tos);  
    	emailIntent.putExtra(android.content.Intent.EXTRA_CC, ccs);
    	emailIntent.putExtra(android.content.Intent.EXTRA_BCC, bccs);  
    	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "body");  
    	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, fileName);
    	emailIntent.putExtra(android.content.Intent.EXTRA_STREAM,Uri.parse("file://"+localPath)); 
    	
    	emailIntent.setType("image/*");  
    	// Only the last setType counts, so the chooser is built for message/rfc822. The recipient
    	// arrays are left empty for the user to fill in.
    	emailIntent.setType("message/rfc822");  
    	context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.callphone_dialog_emailsoftware)));
    }
    
    /**
     * 显示电话、短信、邮箱对话框
     * 
     * @param type 类型 phone 电话 sms 短信 email 邮件
     * @param context
     * @param layoutId
     * @param phone1
     * @param phone2
     * @param phone3
     */
    public static void showDialog(final String type, final Activity context, final int layoutId, 
    		final String phone1, final String phone2, final String phone3) {
    	
        // Builds the picker from the caller's layout, which must contain the callphone_dialog_*
        // title, three entry buttons and a cancel button. Each non-null entry becomes a button
        // that closes the dialog and hands its text to selectType.
        final Dialog dialog = DialogUtil.showDialog(context, context.getLayoutInflater().inflate(layoutId,null), "coversation");
        dialog.setCanceledOnTouchOutside(true);
        TextView callphone_dialog_title = (TextView)dialog.findViewById(R.id.callphone_dialog_title);
        if("phone".equals(type)){
            callphone_dialog_title.setText(context.getString(R.string.personaldata_phone));
        }else if("sms".equals(type)){
            callphone_dialog_title.setText(context.getString(R.string.personaldata_sms));
        }else if("email".equals(type)){
            callphone_dialog_title.setText(context.getString(R.string.personaldata_email));
        }

        Button callphone_dialog_phone1 = (Button)dialog.findViewById(R.id.callphone_dialog_phone1);
        // A null entry hides its button, so one to three choices can be shown.
        if(phone1 == null){
            callphone_dialog_phone1.setVisibility(View.GONE);
        }else{
            callphone_dialog_phone1.setText(phone1);
            callphone_dialog_phone1.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    selectType(type, context, phone1);
                }
            });
        }
        Button callphone_dialog_phone2 = (Button)dialog.findViewById(R.id.callphone_dialog_phone2);
        if(phone2 == null){
            callphone_dialog_phone2.setVisibility(View.GONE);
        }else{
            callphone_dialog_phone2.setText(phone2);
            callphone_dialog_phone2.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    selectType(type, context, phone2);
                }
            });
        }
        Button callphone_dialog_phone3 = (Button)dialog.findViewById(R.id.callphone_dialog_phone3);
        if(phone3 == null){
            callphone_dialog_phone3.setVisibility(View.GONE);
        }else{
            callphone_dialog_phone3.setText(phone3);
            callphone_dialog_phone3.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    selectType(type, context, phone3);
                }
            });
        }
        Button callphone_dialog_cancel = (Button)dialog.findViewById(R.id.callphone_dialog_cancel);
        // When every entry is null, the cancel button's text is replaced with a message: the email
        // variant for "email", and the phone variant for every other type.
        if((phone1 == null &&phone2 == null && phone3 == null) && ("email".equals(type))){
            callphone_dialog_cancel.setText(context.getString(R.string.callphone_dialog_email));
        }else if(phone1 == null &&phone2 == null && phone3 == null){
            callphone_dialog_cancel.setText(context.getString(R.string.callphone_dialog_phone));
        }
        callphone_dialog_cancel.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    
    /**
     * 获取SIM卡状态
     * @param context
     * @return
     */
    private static boolean isSimStateReady(Context context) {
    	// Returns false when the telephony service is unavailable (the manager is null) as well as
    	// for every SIM state other than SIM_STATE_READY.
    	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
    	  return true;
    	}
    	return false;
    }
    
    /**
     * 根据SIM卡状态获取不同的弹出框信息
     * @param context
     * @return
     */
    private static String getDialogMsgBySimState(Context context) {
    	// Maps the SIM state to a user message: absent gives simstate1, and PIN, PUK or network
    	// lock gives simstate2. Any other state, or a missing TelephonyManager, falls back to
    	// simstate0.
    	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	
    	if (tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
        	//未安装SIM卡
    		return context.getString(R.string.personaldata_simstate1);
        } else if(tm != null && (tm.getSimState() == TelephonyManager.SIM_STATE_PIN_REQUIRED 
        		|| tm.getSimState() == TelephonyManager.SIM_STATE_PUK_REQUIRED 
        		|| tm.getSimState() == TelephonyManager.SIM_STATE_NETWORK_LOCKED)){
        	//SIM卡不可用
        	return context.getString(R.string.personaldata_simstate2);
        } 
    	return context.getString(R.string.personaldata_simstate0);
    }
    
    /**
     * 显示电话、短信、邮箱对话框
     * 
     * @param context
     * @param layoutId
     * @param phone
     * @param button1
     * @param button2
     */
    public static void showDialog(final Activity context, final int layoutId, String phone,final String button1, 
            final String button2) {
    	
        // Shows a single contact value as the title, with up to two actions. The third entry
        // button is always hidden.
        final Dialog dialog = DialogUtil.showDialog(context, context.getLayoutInflater().inflate(layoutId,null) ,"coversation");
        dialog.setCanceledOnTouchOutside(true);
        TextView callphone_dialog_title = (TextView)dialog.findViewById(R.id.callphone_dialog_title);
        callphone_dialog_title.setText(phone);
        Button callphone = (Button)dialog.findViewById(R.id.callphone_dialog_phone1);
        // A null label hides its button. The same applies to button2 below.
        if(button1!=null){
            callphone.setText(button1);
            callphone.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Any value containing "@" is treated as an email address and goes to
                    // sendMail. Anything else is dialled, but only when the SIM is ready.
                    if(phone.contains("@")){
                    	//处理email地址
                    	sendMail(context, phone);
                    } else {
                    	if(isSimStateReady(context)) {
                    		NetworkUtil.callPhone(context, phone);
                    	} else {
                    		showAuthorityDialog(context, getDialogMsgBySimState(context));
                    	}
                    }
                }
            });
        }else{
            callphone.setVisibility(View.GONE);
        }
        Button sendsms = (Button)dialog.findViewById(R.id.callphone_dialog_phone2);
        if(button2!=null){
            sendsms.setText(button2);
            sendsms.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Texting uses the raw phone value with the same SIM check as calling.
                    if(isSimStateReady(context)) {
                    	sendSms(context, phone);
                	} else {
                		showAuthorityDialog(context, getDialogMsgBySimState(context));
                	}
                }
            });
        }else{
            sendsms.setVisibility(View.GONE);
        }
        Button callphone_dialog_phone3 = (Button)dialog.findViewById(R.id.callphone_dialog_phone3);
        callphone_dialog_phone3.setVisibility(View.GONE);
        Button cancel = (Button)dialog.findViewById(R.id.callphone_dialog_cancel);
        cancel.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    
    /**
     * 显示服务电话对话框
     * 
     * @param context
     * @param layoutId
     * @param message
     */
    public static void showDialog(final Activity context, final int layoutId, final String message) {

    	// Service-number variant: its layout uses the servicephone_dialog_* ids. Unlike the other
    	// pickers, it dials without checking the SIM state.
    	final Dialog dialog = DialogUtil.showDialog(context, context.getLayoutInflater().inflate(layoutId,null), "coversation");
    	dialog.setCanceledOnTouchOutside(true);
    	TextView servicephone_dialog_title = (TextView)dialog.findViewById(R.id.servicephone_dialog_title);
    	servicephone_dialog_title.setText(context.getString(R.string.personaldata_phone));
    	
    	Button callphone_dialog_phone1 = (Button)dialog.findViewById(R.id.servicephone_dialog_phone1);
    	callphone_dialog_phone1.setText(message);
    	callphone_dialog_phone1.setOnClickListener(new OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			dialog.dismiss();
    			NetworkUtil.callPhone(context, message);
    		}
    	});
    	
    	Button callphone_dialog_cancel = (Button)dialog.findViewById(R.id.servicephone_dialog_cancel);
    	callphone_dialog_cancel.setOnClickListener(new OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			dialog.dismiss();
    		}
    	});
    }
    
    /**
     * A single-button message dialog on login_dialog. The button keeps the layout's own text and
     * only closes the dialog.
     */
    public static void showAuthorityDialog(final Activity context, final String message) {
    	final Dialog dialog = DialogUtil.showDialog(context, context.getLayoutInflater().inflate(R.layout.login_dialog, null), "");
        TextView login_dialogmessage = (TextView)dialog.findViewById(R.id.login_dialogmessage);
        login_dialogmessage.setText(message);
        Button login_dialogbutton = (Button)dialog.findViewById(R.id.login_dialogbutton);
        login_dialogbutton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    
    /**
     * 显示强制退群对话框
     * @param context
     * @param groupevent
     * @param groupname
     */
    public static void showForceQuitGroupDialog(final Activity context,final int groupevent,String groupname){
    	// While one forced-quit dialog is pending, later calls are ignored, even ones with a
    	// different event code or Activity.
    	if (mForceQuitGroupDialog == null) {
	        mForceQuitGroupDialog = DialogUtil.showDialog(context, context.getLayoutInflater().inflate(
	                R.layout.login_dialog, null), "");
	        // Not cancelable, so back and outside touches do nothing. The user has to press the
	        // button to run the exit logic.
	        mForceQuitGroupDialog.setCancelable(false);
	        TextView dialogmessage = (TextView) mForceQuitGroupDialog
	                .findViewById(R.id.login_dialogmessage);
	        // The message depends on the event code: 41, 10 and 4 have their own strings, and
	        // codes 10 and 4 include the group name passed through Util.subStringForDiscuName with
	        // 10. Every other code gets the generic eventtext1.
	        if (groupevent == 41) {
	            dialogmessage.setText(context
	                    .getString(R.string.groupmanager_eventtext6));
	        } else if (groupevent == 10) {
	            dialogmessage.setText(String.format(
	                    context.getString(R.string.groupmanager_eventtext4),Util.subStringForDiscuName(groupname, 10)));
	        } else if (groupevent == 4) {
	            dialogmessage.setText(String.format(
	                    context.getString(R.string.groupmanager_eventtext2),Util.subStringForDiscuName(groupname, 10)));
	        } else {
	            dialogmessage.setText(context
	                    .getString(R.string.groupmanager_eventtext1));
	        }
	
	        Button dialogbutton = (Button) mForceQuitGroupDialog
	                .findViewById(R.id.login_dialogbutton);
	        dialogbutton.setOnClickListener(new OnClickListener() {
	
	            @Override
	            public void onClick(View v) {
	            	// The field is cleared before anything else, so a new forced-quit dialog can
	            	// be opened as soon as this one closes.
	            	mForceQuitGroupDialog.dismiss();
	            	mForceQuitGroupDialog = null;
	            	// Events 6, 41, 18, 20 and 25 close the whole group and chat flow. The popup
	            	// and toast are cleared, and every chat and group screen found in the registry
	            	// is finished. Any other event finishes only the Activity that showed the
	            	// dialog.
	            	if (groupevent == 6
	            			|| groupevent == 41
	            			|| groupevent == 18
	            			|| groupevent == 20
	            			|| groupevent == 25) {
	            		DialogUtil.dismissPopupWindow();
	            		DialogUtil.cancelToast();
	            		TalkActivity talkActivity = (TalkActivity)ActivityManagerUtil.getObject("TalkActivity");
	            		if(talkActivity!=null){
	            			// Chat screens stop their file transfers and set result 118 before
	            			// finishing, so the screens that opened them see that code.
	            			talkActivity.stopUploadAndDownloadServer();
	            			talkActivity.setResult(118);
	            			talkActivity.finish();
	            		}
	            		TalkHistoryActivity talkHistoryActivity = (TalkHistoryActivity)ActivityManagerUtil.getObject("TalkHistoryActivity");
	            		if(talkHistoryActivity!=null){
	            			talkHistoryActivity.stopUploadAndDownloadServer();
	            			talkHistoryActivity.setResult(118);
	            			talkHistoryActivity.finish();
	            		}
	            		GroupListActivity groupListActivity = (GroupListActivity)ActivityManagerUtil.getObject("GroupListActivity");
	            		if(groupListActivity!=null){
	            			groupListActivity.finish();
	            		}
	            		GroupManagerActivity groupManagerActivity = (GroupManagerActivity)ActivityManagerUtil.getObject("GroupManagerActivity");
	            		if(groupManagerActivity!=null){
	            			groupManagerActivity.finish();
	            		}
	            		GroupMemberActivity groupMemberActivity = (GroupMemberActivity)ActivityManagerUtil.getObject("GroupMemberActivity");
	            		if(groupMemberActivity!=null){
	            			groupMemberActivity.finish();
	            		}
	            		GroupAddOrEditActivity groupAddOrEditActivity = (GroupAddOrEditActivity)ActivityManagerUtil.getObject("GroupAddOrEditActivity");
	            		if(groupAddOrEditActivity!=null){
	            			groupAddOrEditActivity.finish();
	            		}
	            		GroupInfoActivity groupInfoActivity = (GroupInfoActivity)ActivityManagerUtil.getObject("GroupInfoActivity");
	            		if(groupInfoActivity!=null){
	            			groupInfoActivity.finish();
	            		}
	            	} else {
	            		context.finish();
	            	}
	            }
	        });
    	}
    }
    
    /**
     * 隐藏强制退出群对话框
     */
    public static void dismissforceQuitGroupDialog() {
    	// Like hideVideoCallDialog, this resets the guard only when the dialog is still showing.
    	if(mForceQuitGroupDialog != null && mForceQuitGroupDialog.isShowing()) {
    		mForceQuitGroupDialog.dismiss();
    		mForceQuitGroupDialog = null;
    	}
    }
    
    /**
     * 显示toast
     * @param context
     * @param text
     */
    public static void showToast(final Context context,final String text) {
    	// Throttles toasts: while one is on screen, new texts are dropped rather than queued.
    	if (mToast == null) {
	        mToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
	        mToast.setGravity(Gravity.CENTER, 0, 0);
	        mToast.show();
	        // A background thread clears the toast after 2000 ms, which lets the next showToast
	        // call display again. Calling cancelToast earlier resets the throttle at once.
	        new Thread() {
	            @Override
	            public void run() {
	                super.run();
	
	                try {
	                    sleep(2000);
	                    cancelToast();
	                } catch (InterruptedException e) {
	                    e.printStackTrace();
	                }
	            }
	        }.start();
    	}
    }
    
    /**
     * 隐藏toast
     */
    public static void cancelToast() {
    	// Safe to call repeatedly: a second call finds the field null and does nothing.
    	if(mToast != null) {
            mToast.cancel();
            mToast = null;
    	}
    }
    
    /**
     * toast显示位于中央位置
     * @param context
     * @param text
     * @param view
     */
    public static void showCenterToast(Context context,String text,View view) {
		// The y offset is computed from the parent's top minus the screen height plus 435. For
		// example, a top of 200 on a 1280-pixel screen gives 200 - 1280 + 435 = -645, which moves
		// the toast up from center. The view's parent must be a LinearLayout and the context must
		// be an Activity, or the casts fail.
		DisplayMetrics dm = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		int S = dm.heightPixels;
		LinearLayout parent = (LinearLayout) view.getParent();
		int t = parent.getTop() - S + 435;
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, t);
		toast.show();
	}
    
    /**
     * 按当前用户保存布尔状态
     * @param context
     * @param remind_msg_sound 保存的key
     * @param value
     */
    public static void saveState(Context context, String remind_msg_sound, boolean value){
		// Keys are scoped to the current user by appending "_" and Constants.currentUserid. For
		// example, "remind_push" for user 42 is stored as "remind_push_42" in the private "im"
		// preferences file.
		SharedPreferences sp = context.getSharedPreferences("im", Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		edit.putBoolean(remind_msg_sound+"_"+Constants.currentUserid, value);
		// commit writes synchronously, so the value can be read back at once. Its success result
		// is ignored.
		edit.commit();
	}
	
    /**
     * 按当前用户获取布尔状态
     * @param context
     * @param remind_msg_sound 获取的key
     * @return
     */
	public static boolean getState(Context context, String remind_msg_sound) {
		SharedPreferences sp = context.getSharedPreferences("im", Context.MODE_PRIVATE);
		// Returns false for keys never saved for this user, so a new user starts with every flag
		// off.
		return sp.getBoolean(remind_msg_sound+"_"+Constants.currentUserid, false);
	}
    
    public static void confirmExit(final EmployeeService employeeService,
            final Activity context) {
    	// Replaces the shared mDialog, so a pending call-request dialog becomes unreachable from
    	// hideVideoCallDialog.
    	mDialog = DialogUtil.showDialog(context, context.getLayoutInflater().inflate(
                R.layout.logout_confirm, null), "");
    	final Dialog dialog = mDialog;
    	
        TextView msg = (TextView)mDialog.findViewById(R.id.loginconfirm_msg);
        msg.setText(context.getString(R.string.exit_confirm));
        
        Button okButton = (Button)mDialog.findViewById(R.id.loginconfirm_ok);
        okButton.setText(context.getString(R.string.exit));
        okButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	// Logging out marks the session as logged out, clears the registry, then logs out
            	// and closes the client connection on the passed-in service.
            	dialog.dismiss();
                Constants.currentLoginState = false;
                ActivityManagerUtil.clearData();
                //注销关闭连接
                employeeService.logout();
                employeeService.clientClose();
                
            	// If the user has already chosen the remind_push option, the screen simply
            	// finishes. Otherwise the push-reminder prompt is shown, and its second button
            	// saves that flag so later exits skip the prompt.
            	if(getState(context, "remind_push")) {
            		context.finish();
            	} else {
            		DialogUtil.showDialog(context, context.getString(R.string.remind_push_dialog_msg), context.getString(R.string.login_cancel),
                    		context.getString(R.string.login_dialogbutton));
            	}
            	if(mDialog == dialog) {
            		mDialog = null;
            	}
            }
        });
        
        Button cancelButton = (Button)mDialog.findViewById(R.id.loginconfirm_cancel);
        cancelButton.setText(context.getString(R.string.login_cancel));
        cancelButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	dialog.dismiss();
            	if(mDialog == dialog) {
            		mDialog = null;
            	}
            }
        });
        
    }
    
    /**
     * 显示对话框
     * 
     * @param context
     * @param message
     * @param button
     */
    public static void showDialog(final Activity context, String message,String button) {
        // A single-button message dialog with custom button text. Both the button and cancelling
        // (back or outside touch) reset OfficeActivity's isShowing flag when the caller is that
        // Activity.
        final Dialog dialog = DialogUtil.showDialog(context, context.getLayoutInflater().inflate(
                R.layout.login_dialog, null), "");
        TextView login_dialogmessage = (TextView)dialog.findViewById(R.id.login_dialogmessage);
        login_dialogmessage.setText(message);
        Button login_dialogbutton = (Button)dialog.findViewById(R.id.login_dialogbutton);
        login_dialogbutton.setText(button);
        login_dialogbutton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The caller is matched by its simple class name before the cast, so any other
                // Activity skips the flag.
                if("OfficeActivity".equals(context.getClass().getSimpleName())){
                    ((OfficeActivity)context).isShowing = false;
                }
            }
        });
        dialog.setOnCancelListener(new OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface cancelledDialog) {
                if("OfficeActivity".equals(context.getClass().getSimpleName())){
                    ((OfficeActivity)context).isShowing = false;
                }
            }
        });
    }
    
    public static void showDialogPhotos(final Activity context,String message,String button) {
        final Dialog dialog = DialogUtil.showDialog(context, context.getLayoutInflater().inflate(
                R.layout.login_dialog, null), "");
        // Not cancelable: the only way out is the button, which also finishes the calling
        // Activity.
        dialog.setCancelable(false);
        TextView login_dialogmessage = (TextView)dialog.findViewById(R.id.login_dialogmessage);
        login_dialogmessage.setText(message);
        Button login_dialogbutton = (Button)dialog.findViewById(R.id.login_dialogbutton);
        login_dialogbutton.setText(button);
        login_dialogbutton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                context.finish();
            }
        });
    }
    
    public static void showDialog(final Activity context, String message,String button1, String button2) {
        final Dialog dialog = DialogUtil.showDialog(context, context.getLayoutInflater().inflate(
                R.layout.logout_confirm, null), "");
        // Two-button prompt used after logout. Neither button leaves the app running in this
        // Activity.
        dialog.setCancelable(false);
        TextView login_dialogmessage = (TextView)dialog.findViewById(R.id.loginconfirm_msg);
        login_dialogmessage.setText(message);
        Button loginconfirm_cancel = (Button)dialog.findViewById(R.id.loginconfirm_cancel);
        loginconfirm_cancel.setText(button1);
        loginconfirm_cancel.setOnClickListener(new OnClickListener() {
	    
			@Override
	    	public void onClick(View v) {
	    		dialog.dismiss();
	    		// The first button stops the registered PushService if there is one, finishes the
	    		// Activity and then kills the whole process. The second button saves remind_push
	    		// for the current user and finishes.
	    		PushService pushService = (PushService)ActivityManagerUtil.getObject("PushService");
	    		if(pushService!=null){
	    			pushService.onDestroys();
	    		}
	    		context.finish();
	    		android.os.Process.killProcess(android.os.Process.myPid());
	    	}
        });
        Button loginconfirm_ok = (Button)dialog.findViewById(R.id.loginconfirm_ok);
        loginconfirm_ok.setText(button2);
        loginconfirm_ok.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                saveState(context, "remind_push", true);
                context.finish();
            }
        });
    }
    
    /**
     * 强制下线
     * @param context
     * @param flag 1下线，2账号已删除，其他服务停止
     */
    public static void showForceQuitDialog(final Activity context, final int flag) {
    	// Removes the main tab screen from the registry before anything else, so the later
    	// finishActivity call does not include it.
    	ActivityManagerUtil.remove("MainTabActivity");
        final Dialog dialog = DialogUtil.showDialog(context, context.getLayoutInflater().inflate(R.layout.login_dialog, null), "");
        dialog.setCancelable(false);
        TextView login_dialogmessage = (TextView) dialog.findViewById(R.id.login_dialogmessage);
        // Flag 1 means signed in elsewhere, 2 means the account was deleted, and any other value
        // means the server stopped.
        if(flag == 1) {
        	login_dialogmessage.setText(context.getString(R.string.forceQuit));
        } else if(flag == 2) {
        	login_dialogmessage.setText(context.getString(R.string.account_deleted));
        } else {
        	login_dialogmessage.setText(context.getString(R.string.serverstop));
        }
        Button login_dialogbutton = (Button) dialog.findViewById(R.id.login_dialogbutton);
        login_dialogbutton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The session is marked logged out and every registered Activity is finished.
                // Login then opens in a new task with the top cleared, and finally the calling
                // Activity itself finishes.
                Constants.currentLoginState = false;
                
                ActivityManagerUtil.finishActivity();
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(context, LoginActivity.class);
                context.startActivity(intent);
                context.finish();
            }
        });
    }
    
    /**
     * 根据ID对应的字符串获取相对应的ID
     * @param context
     * @param id
     * @return
     */
    private static int getId(Activity context, String id) {

		// getIdentifier returns 0 when no id has that name, so the result is 0 for an unknown
		// name. It is -1 only if a NumberFormatException is thrown.
		int res = -1;
		try {
			Resources resources = context.getResources();
			res = resources.getIdentifier(id, "id", context.getPackageName());
		} catch (NumberFormatException e) {
		}

		return res;
	}
    
    /**
     * 显示PopupView
     * @param context
     * @param v
     * @param resource 图片id
     * @param texts 数组
     * @param listeners 监听list
     * @param position 位置类型 1、2、3
     * @param namelen
     */
    public static void showPopupWindow(final Activity context, View v, int[] resource, String[] texts,
            final OnClickListener[] listeners, int position,int namelen) {
    	// Only one popup menu exists at a time, so any showing one is closed first.
    	dismissPopupWindow();
    	
        View view = context.getLayoutInflater().inflate(R.layout.popwin_dialog, null);
        
        // Outside touches dismiss the popup. It sizes to its content.
        mPopupWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mPopupWindow.setOutsideTouchable(true);
        
        // Item count comes from the icon array when given, otherwise from the texts. texts and
        // listeners must have at least that many entries, and the layout must hold numbered
        // popwin_img, popwin_text and popwin_line views for each index.
        int len;
        if(resource == null ) {
        	len = texts.length;
        } else {
        	len = resource.length;
        }
        for(int i = 0; i < len; i++) {
            // Views are found by building names with the index, for example "popwin_img0" and
            // "popwin_text0", so each row's id is resolved at runtime.
            ImageView popwin_img = (ImageView) view.findViewById(getId(context, "popwin_img" + i));
            if(null!= resource && popwin_img != null) {
            	((View)popwin_img.getParent()).setVisibility(View.VISIBLE);
                popwin_img.setBackgroundResource(resource[i]);
            } else {
            	popwin_img.setVisibility(View.GONE);
            	((View)popwin_img.getParent()).setVisibility(View.GONE);
            }
            TextView popwin_text = (TextView) view.findViewById(getId(context, "popwin_text" + i));
            // Each row's parent layout gets the click listener, so the whole row is tappable and
            // not just the text.
            if(popwin_text != null) {
            	((View)popwin_text.getParent()).setVisibility(View.VISIBLE);
            	popwin_text.setText(texts[i]);
            	((LinearLayout) popwin_text.getParent()).setOnClickListener(listeners[i]);
            }
            // Divider lines are shown only for indexes below the item count, so unused rows keep
            // their layout defaults.
            View line = view.findViewById(getId(context, "popwin_line" + i));
            if(line != null) {
            	line.setVisibility(View.VISIBLE);
            }
        }
        
        DisplayMetrics dm = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// 按屏幕高度调整弹出位置
		int y = 90;
		int x = 2;
		// Base offsets depend on the exact screen height in pixels: 480, 1280, 1205 and 1024 have
		// their own values, and every other height keeps y 90 and x 2.
		if(dm.heightPixels == 480) {
			y = 60;
			x = -8;
		} else if(dm.heightPixels == 1280) {
			y = 130;
			x = -8;
		} else if(dm.heightPixels == 1205) {
			y = 80;
			x = -6;
		} else if(dm.heightPixels == 1024) {
			y = 46;
			x = -8;
		}
		// Position 1 and 3 anchors shift right by the length of namelen, with extra shift on
		// 1280-pixel screens. Position 2 moves far right by a fixed amount for each screen height.
		// Any other position keeps the base offsets.
		switch(position){
        case 1: 
        	// For example, position 1 on a 1280-pixel screen with namelen 4 gives x = -8 + 15 + 73
        	// = 80 and y = 130.
        	if(namelen>3) {
        		x += 15;
        	}
        	 if(dm.heightPixels == 1280) {
        		 if(namelen>2) {
        			 x += 73;
        		 } else {
        			 x += 53;
        		 }
        	} else {
        		if(namelen>2) {
        			x += 47;
        		} else {
        			x += 32;
        		}
        	}
        	break;
        case 2: 
        	// For a height not listed, such as 1920, position 2 gives x = 2 + 200 = 202 and y = 90
        	// + 6 = 96.
        	if(dm.heightPixels == 1280) {
        		x += 390;
        	} else if(dm.heightPixels == 1205) {
        		x += 320;
        		y += 2;
        	}else if(dm.heightPixels == 1024){
        		x += 305;
        		y -= 2;
        	}else{
        		x += 200;
        		y += 6;
        	}
        	break;
        case 3: 
        	if(namelen>3){
        		x += 15;
        	}
        	if (dm.heightPixels == 1280) {
        		if(namelen>2) {
        			x += 70;
        		} else {
            		x += 46;
            	}
        	} else {
        		if(namelen>2) {
        			x += 46;
        			// For example, position 3 on a 480-pixel screen with namelen 3 skips the +15
        			// (3 is not above 3), then x = -8 + 46 - 5 = 33 and y = 60.
        			if(dm.heightPixels == 480) {
        				x -= 5;
        			}
        		} else {
            		x += 31;
            		if(dm.heightPixels == 480) {
        				x -= 1;
        			}
            	}
        	}
        	break;
        }
		
        // Offsets are measured from the top of the window that holds v, so v must already be
        // attached to a window.
        mPopupWindow.showAtLocation(v, Gravity.TOP, x, y);
        
    }
    
    /**
     * 关闭窗体
     */
    public static void dismissPopupWindow() {
    	// A popup that has already been dismissed keeps its reference until the next
    	// showPopupWindow replaces it.
    	if(mPopupWindow != null && mPopupWindow.isShowing()) {
    		mPopupWindow.dismiss();
    		mPopupWindow = null;
    	}
    }
    
}
