/*
 * Connects the BzSDK callback layer to ZixiaActivity screens for init, login, the floating badge,
 * the user center, exit and payment. initSDK(Activity, SDKParams) must run first, because it
 * stores the activity and the appid, gkey, pkey and platfrom values that every later call passes
 * on. Login success moves the shared state to StateLogined. pay() checks that state and sends the
 * uid that the listener registered in login() receives from the auth result. Results go back to
 * the game as BzSDK onResult codes or a JSON login result.
 */
package com.u8.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.bzsuper.sdk.ActivityCallbackAdapter;
import com.bzsuper.sdk.BzSDK;
import com.bzsuper.sdk.IBzSDKListener;
import com.bzsuper.sdk.InitResult;
import com.bzsuper.sdk.PayParams;
import com.bzsuper.sdk.PayResult;
import com.bzsuper.sdk.SDKParams;
import com.bzsuper.sdk.SDKTools;
import com.bzsuper.sdk.UserExtraData;
import com.bzsuper.sdk.verify.UToken;
import com.pelrevel.ZixiaActivity;
import com.pelrevel.util.ZError;
import com.pelrevel.util.ZRequest;
import com.pelrevel.util.ZResult;
import com.pelrevel.util.ZixiaResult;

import org.json.JSONObject;

public class ZixiaSDK {

	/**
	 * The constant order matters: login() and isLogined() compare ordinals, so reordering these
	 * changes both checks.
	 */
	enum SDKState {
		StateDefault, 
		StateIniting, 
		
		StateInited, 
		StateLogin,
		StateLogined
		// 已经登录成功，成为真正的已登录状态
	}
	
	private String appid;
	private String pkey;
	private String gkey;
	// 平台标识
	private String platfrom;
	// 内部标识
	private String uid;
	
	
	/**
	 * Created on the first getInstance() call and reused after that.
	 */
	private static ZixiaSDK instance;
	// sdk当前的状态
	private SDKState state = SDKState.StateDefault;

	/**
	 * Set only by initSDK(Activity, SDKParams); login, the badge, the user center, the exit dialog
	 * and payment all use it.
	 */
	private Activity context;
	
	// Success from the float or the user center means the user logged out, so the logout is
	// forwarded.
	private ZixiaResult logoutResult = new ZixiaResult() {
		
		@Override
		public void onSuccess(ZResult suspensionResult) {
			//注销
			BzSDK.getInstance().onLogout();
		}
		
		@Override
		public void onFailure(ZError suspensionError) {
			
		}
	};
	
	private ZixiaSDK(){
		
	}
	
	public static ZixiaSDK getInstance(){
		
		if(instance == null){
			instance = new ZixiaSDK();
		}
		
		return instance;
	}
	
	

	/**
	 * 初始化
	 * @param context
	 * @param sdkParams
	 */
	public void initSDK(Activity context, final SDKParams sdkParams) {
		this.context = context;
		
		//解析sdkParams
		parseSDKParams(sdkParams);

		initSDK();
	}
	
	
	/**
	 * Moves the state from StateIniting to StateInited within this one call, then reports code 1.
	 * When login() calls it again without params, it re-registers the activity callback and keeps
	 * the stored keys.
	 */
	public void initSDK(){
		
		state = SDKState.StateIniting;
		
		
		//将Activity生命周期回调到具体方法
		BzSDK.getInstance().setActivityCallback(new ActivityCallbackAdapter() {
			
			//onDestroy ,onRestart
			@Override
			public void onRestart() {
				super.onRestart();
				// When the activity restarts, this reruns Loading with the activity's intent. On
				// success it does the same as login(): it marks the user logged in, shows the
				// badge and reports the code. On failure it only prints the message.
				ZixiaActivity.Loading(context.getIntent(),context, appid, gkey,new ZixiaResult() {
					
					@Override
					public void onSuccess(ZResult result) {
						//登录成功
						state = SDKState.StateLogined;
						//加载完毕  弹起角标  
						ZixiaActivity.showZxSuspension(context, appid, gkey, logoutResult);
						
				
						// The login result carries only the code, as {"code": ...}.
						JSONObject json = new JSONObject();
						try {
							json.put("code", result.code);
						} catch (Exception e) {
							e.printStackTrace();
						}
						BzSDK.getInstance().onLoginResult(json.toString());
					}
					
					@Override
					public void onFailure(ZError error) {
						System.out.println("error: "+error.errmsg);
					}
				});
			}

			@Override
			public void onDestroy() {
				super.onDestroy();
			}
		});
		
		state = SDKState.StateInited;
		
		BzSDK.getInstance().onResult(1, "init success");
	}
	
	private void parseSDKParams(SDKParams sdkParams) {
		
		// The keys are read by these exact names, including "platfrom". The values are used as
		// they are, with no check for missing entries.
		appid = sdkParams.getString("APPID");
		pkey = sdkParams.getString("pkey");
		gkey = sdkParams.getString("gkey");
		platfrom = sdkParams.getString("platfrom");
		
	}

	/**
	 * 登录
	 */
	public void login() {
		
		// StateDefault (0) and StateIniting (1) are below StateInited (2), so they trigger a
		// re-init; StateInited and later skip it.
		if(state.ordinal() < SDKState.StateInited.ordinal()){
			initSDK();
		}
				
		// This check uses BzSDK's context, not the stored activity.
		if(!SDKTools.isNetworkAvailable(BzSDK.getInstance().getContext())){
			BzSDK.getInstance().onResult(0, "The network now is unavailable");
			return;
		}
		
		
		//zixia login
		ZixiaActivity.Login(context, appid, gkey, new ZixiaResult() {
			
			@Override
			public void onSuccess(ZResult zResult) {
				state = SDKState.StateLogined;
				//加载完毕  弹起角标  
				ZixiaActivity.showZxSuspension(context, appid, gkey, logoutResult);
				
		
				JSONObject json = new JSONObject();
				try {
					json.put("code", zResult.code);
				} catch (Exception e) {
					e.printStackTrace();
				}
				BzSDK.getInstance().onLoginResult(json.toString());
					
			}
			
			
			@Override
			public void onFailure(ZError error) {
				// Going back to StateInited keeps isLogined() false and lets a later login() skip
				// the re-init.
				state = SDKState.StateInited;
				BzSDK.getInstance().onResult(5, "login failed.resultCode:" + error.errcode);
			}
		});
		
		// Registering this listener is what lets onAuthResult fill in the uid that pay() sends.
		BzSDK.getInstance().setSDKListener(bzSDKListener);

	}
	
	private IBzSDKListener bzSDKListener = new IBzSDKListener() {
		@Override
		public void onLoginResult(String result) {
			
		}

		@Override
		public void onAuthResult(final UToken authResult) {
			context.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The uid is set on the UI thread: to the token extension on success, or to an
					// empty string otherwise.
					if (authResult.isSuc())
						uid = authResult.getExtension();
					else {
						uid = "";
					}
				}

			});
		}

		@Override
		public void onSwitchAccount() {
		}

		@Override
		public void onSwitchAccount(String result) {}

		@Override
		public void onLogout() {
		}

		@Override
		public void onPayResult(PayResult result) {
		}

		@Override
		public void onInitResult(InitResult result) {
		}

		@Override
		public void onResult(int code, String message) {
			
		}
	};

	/**
	 * 注销
	 */
	public void switchLogin() {
		// Like logout(), this only forwards onLogout and leaves the state unchanged.
		BzSDK.getInstance().onLogout();
	}

	/**
	 * 注销
	 */
	public void logout() {
		
			BzSDK.getInstance().onLogout();
		
	}

	/**
	 * 显示用户中心
	 */
	public void showUserCenter() {
		ZixiaActivity.memberCenter(context, appid, gkey, logoutResult);
	}

	/**
	 * 退出游戏
	 */
	public void exit(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("退出确认");
        builder.setMessage("确定退出吗？");
        builder.setCancelable(true);
        // The positive button is labelled cancel and only closes the dialog; the neutral button,
        // labelled confirm, ends the process with System.exit(0).
        builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
        builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               System.exit(0);
            }
        });
          
        builder.show();
	}

	/**
	 * 提交游戏角色信息
	 * @param data
	 */
	public void submitGameData(UserExtraData data){
		
	}
	/**
	 * 支付接口
	 * @param data
	 */
	public void pay(final PayParams data) {

		// The checks run in order and each one stops at the first failure: not logged in reports
		// 2, no network reports 0, and a bad order ID shows a toast.
		if (!isLogined()) {
			BzSDK.getInstance().onResult(2, "The sdk is not logined.");
			return;
		}
		if (!SDKTools.isNetworkAvailable(BzSDK.getInstance().getContext())) {
			BzSDK.getInstance().onResult(0, "The network now is unavailable");
			return;
		}
		// The order ID must be non-null, non-empty and at least 23 characters. For example, a
		// 22-character ID gets only the toast and sends no request. The null test comes first so
		// that length() is never called on null.
		if(data.getOrderID() != null && !"".equals(data.getOrderID())&&data.getOrderID().length()>=23) {
			BzSDK.getInstance().runOnMainThread(new Runnable() {

				@Override
				public void run() {
					// The order ID fills both order_id and ext. The price is sent as
					// String.valueOf(price), and the time field is the current epoch milliseconds
					// as text.
					ZixiaActivity.Pay(context, new ZRequest.Builder().platfrom(platfrom).uid(uid).gkey(gkey).skey(data.getServerId()).order_id(data.getOrderID())
							.ext(data.getOrderID()).money(String.valueOf(data.getPrice())).pkey(pkey).time(String.valueOf(System.currentTimeMillis())).build(), new ZixiaResult() {
								
								@Override
								public void onSuccess(ZResult result) {
									BzSDK.getInstance().onResult(10, "支付成功");
								}
								
								@Override
								public void onFailure(ZError error) {
									// Success reports 10; failure reports 11 with the error code
									// appended.
									BzSDK.getInstance().onResult(11, "pay failed.resultCode:" + error.errcode);
								}
							});
				}

			});
		}else {
			BzSDK.getInstance().runOnMainThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(context, "订单号异常,请稍候重试", Toast.LENGTH_SHORT).show();
				}

			});
		}
		
	}
	
	public boolean isLogined() {
		// This is true only in StateLogined, because it is the last constant.
		return state.ordinal() >= SDKState.StateLogined.ordinal();
	}
	
	
}
