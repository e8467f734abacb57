/*
 * Watches the phone's call state in the background and, when a call starts ringing, opens
 * ResultActivity to search for the calling number. The listener field is shared by onStart and
 * onDestroy. It is registered once, on the first start, and unregistered when the service is
 * destroyed.
 */
package net.lorrolor.android.jpon;

import android.app.SearchManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * 着信を処理するサービス
 * 
 */
public class JPonService extends Service {
	private PhoneStateListener listener;
	
	@Override
	public void onStart(Intent intent, int startId) {
        // The listener is registered on the first start only and removed in onDestroy.
        if (listener != null) {
            return;
        }
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        //受信した状態を選択
        telephonyManager.listen(listener = new PhoneStateListener() {

            /////////////////////////////////////////
            //着信した状態
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Only the ringing state starts a search. Idle and off-hook changes are ignored.
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                	Intent intent = new Intent(JPonService.this, ResultActivity.class);
                	intent.setAction(Intent.ACTION_SEARCH);
                	// This flag is required because the activity is started from a Service
                	// context, which has no task of its own. Without it, startActivity fails.
                	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                	intent.putExtra(SearchManager.QUERY, incomingNumber);
                	// The search is sent with an empty version list, the ENTRIES search type and
                	// the notice mode of ResultActivity.
                	intent.putExtra("Versions", new String[0]);
                	intent.putExtra("SearchType", Constants.ENTRIES);
                	intent.putExtra("Mode", ResultActivity.MODE_NOTICE);
                	startActivity(intent);
                }
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onDestroy() {
		// The guard covers the case where the service is destroyed before onStart ever registered
		// a listener.
		if (listener != null) {
			((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(listener, PhoneStateListener.LISTEN_NONE);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

}
