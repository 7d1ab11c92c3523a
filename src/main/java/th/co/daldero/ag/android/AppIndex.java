/*
 * Bridge called from the Unity side to launch three billing activities: purchase, consume and
 * initial payment. The activities start through an Intent, which cannot carry a callback object,
 * so each method first stores its callback in a static field of the target activity class and
 * passes the product and transaction ids as extras. Because that state is static, only one request
 * of each kind can be pending; a second call before the first finishes replaces the stored
 * callback and product id. The Object parameters are cast to String, so any other type throws
 * ClassCastException.
 */
package th.co.daldero.ag.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AppIndex {
	
	private static final String TAG = "AppIndex";
	Context mContext = null;
	private static PurchaseInfoCallback callback;
	private Object Current_transid;
	private static Object obj;
	public void initial(){
	}
	
	/**
	 * productid and tid are cast to String; a null tid is only logged and is sent as a null TID
	 * extra.
	 */
	public void purchaseProduct(Object productid,Object tid,PurchaseInfoCallback callback){
		if(InappPurchaseActivity.DEBUG)
			Log.d(TAG,"Appindex");
		String pid = (String) productid;
		String transid = (String) tid;
		Current_transid = tid;
		InappPurchaseActivity.current_pid = pid;
		if(callback == null){
			Log.i(TAG," callback is null");
		}
		if(tid == null){
			Log.d(TAG," tid is null");
		}
		if(callback == null){
			Log.d(TAG," callback is null");
		}
		// The purchase activity reports its result through this static listener, so it must be set
		// before startActivity below.
		InappPurchaseActivity.listener = callback;
		if(InappPurchaseActivity.current_pid == null){
			Log.d(TAG," current_pid is null");
		}
		
		if(InappPurchaseActivity.DEBUG)
			Log.d(TAG," startActivity");
		
		// Starts from the current Unity activity's application context; FLAG_ACTIVITY_NEW_TASK is
		// required when starting an activity from a non-activity context.
		Intent in = new Intent(UnityPlayer.currentActivity.getApplicationContext(),InappPurchaseActivity.class);
		in.putExtra("ITEM_ID", pid);
		in.putExtra("TID", transid);
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		UnityPlayer.currentActivity.getApplicationContext().startActivity(in);
	}
	
	public void consumable(Object productid,PurchaseInfoCallback callback){
		if(InappPurchaseActivity.DEBUG)
			Log.d(TAG,"Appindex");
		String pid = (String) productid;
		InappPurchaseActivity.current_pid = pid;
		if(callback == null){
			Log.d(TAG," callback is null");
		}
		// ConsumeProduct reads this static callback from its inventory and consume listeners, so
		// it must be set before the activity starts.
		ConsumeProduct.consumeCallback = callback;
		if(InappPurchaseActivity.current_pid == null){
			Log.d(TAG," current_pid is null");
		}
		
		if(InappPurchaseActivity.DEBUG)
			Log.d(TAG," consumable startActivity");
		
		Intent in = new Intent(UnityPlayer.currentActivity.getApplicationContext(),ConsumeProduct.class);
		in.putExtra("ITEM_ID", pid);
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		UnityPlayer.currentActivity.getApplicationContext().startActivity(in);
	}
	
	public void initialPayment(PurchaseInfoCallback callback){
		if(InappPurchaseActivity.DEBUG)
			Log.d(TAG,"Appindex");
		if(callback == null){
			Log.d(TAG," callback is null");
		}
		// Only the callback is passed on; this activity gets no extras.
		InitialPayment.initCallback = callback;
		
		if(InappPurchaseActivity.DEBUG)
			Log.d(TAG," init startActivity");
		
		Intent in = new Intent(UnityPlayer.currentActivity.getApplicationContext(),InitialPayment.class);
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		UnityPlayer.currentActivity.getApplicationContext().startActivity(in);
	}
}
