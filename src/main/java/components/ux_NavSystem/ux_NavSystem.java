/*
 * Implements the ux_INavSystem component, linking scripts to a MicroServer SPP connection and to a
 * stored auto-run preference. call accepts only interface id 0 and passes the function index to
 * processFunction, which dispatches to one handler per index. INIT must run first, because it
 * obtains the MicroServer instance and registers a listener, and both getState and
 * changeTetherState use that instance. The listener turns each connection status change into a
 * tether-state event fired back to scripts. The auto-run handlers read and write a boolean in
 * private shared preferences.
 */
package components.ux_NavSystem;

import android.content.SharedPreferences;

import com.dalvavan.microserver.MicroServer;
import com.dalvavan.microserver.MicroServerSPPConnectionListner;
import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;

import dalvavan.player.android.PlayerApp;

public class ux_NavSystem extends Component
{
    private static final int INTERFACE_ID = 0 ;
    private static final String INTERFACE_NAME = "ux_INavSystem" ;
    
    // Uimula Constants
    // Function ID
    private static final int INIT = 0 ;
    private static final int GETSTATE = 1 ;
    private static final int GETDATA = 2 ;
    private static final int SENDEVENT = 3 ;
    private static final int CHANGETETHERSTATE = 4 ;
    private static final int CHANGEAUDIOSOURCE = 5 ;
    private static final int SETDISPLAYSTATE = 6 ;
    private static final int GETDISPLAYSTATE = 7;
    private static final int EXTENSION = 8;
    private static final int GETDATAINT = 9;
    private static final int CRC16 = 10;
    private static final int SETAUTORUNMODE = 11;
    private static final int GETAUTORUNMODE = 12;
    
//  ステータス型 uimula_NavSystem_status
    private static final int UX_NAVSYS_STAT_DRIVE_CONDITION =  1; // 運転状態取得 
    private static final int UX_NAVSYS_STAT_PHONE_SIGNAL =  2; // スマートフォン電波状態
    private static final int UX_NAVSYS_STAT_PHONE_BATTERY_LEVEL =  3; // スマートフォンバッテリー状態 
    private static final int UX_NAVSYS_STAT_DISPLAY =  4; // ディスプレイ状態
    private static final int UX_NAVSYS_STAT_TETHER =  5; // テザリング状態
    private static final int UX_NAVSYS_STAT_AUDIO =  6; // 音声状態
    
//  取集データ型 uimula_NavSystem_data
    private static final int UX_NAVSYS_DATA_DEVICE_TYPE =  0; 
    private static final int UX_NAVSYS_DATA_DEVICE_ID =  1; 
    private static final int UX_NAVSYS_DATA_HTTP_SESSION =  2; 
    private static final int UX_NAVSYS_DATA_TRIP_DISTANCE =  3;
    
//  イベント型 uimula_NavSystem_event
    private static final int UX_NAVSYS_EVENT_FRAMEWORK_IS_READY = 0; // フレームワークレディ通知 
    private static final int UX_NAVSYS_EVENT_DRIVE_COND_CHANGED =  1; // 運転状態変化通知 
    private static final int UX_NAVSYS_EVENT_PHONE_SIGNAL_CHANGED =  2; // スマートフォン電波状態変化通知 
    private static final int UX_NAVSYS_EVENT_PHONE_BATTERY_LEVEL_CHANGED =  3; // スマートフォンバッテリーレベル変化通知 
    private static final int UX_NAVSYS_EVENT_DISPLAY_STATE_CHANGED =  4; // ディスプレイ状態変化通知 
    private static final int UX_NAVSYS_EVENT_TETHER_STATE_CHANGED =  5; // テザリング状態変化通知 
    private static final int UX_NAVSYS_EVENT_AUDIO_STATE_CHANGED =  6; // 音声状態変化通知 
    private static final int UX_NAVSYS_EVENT_INVOKE_APP_REQUEST =  7; // アプリ起動要求 
    private static final int UX_NAVSYS_EVENT_EXTENSION =  8; // 拡張用
    
//  テザリング状態型 uimula_NavSystem_TetherState
    private static final int UX_NAVSYS_TETHER_STAT_DISCONNECT = 1; // テザリング切断状態 
    private static final int UX_NAVSYS_TETHER_STAT_CONNECT = 2; // テザリング接続状態 
    
//  ディスプレイ状態
    private static final int UX_NAVSYS_DISP_OFF = 0; // ディスプレイオフ 
    private static final int UX_NAVSYS_DISP_ON = 1; // ディスプレイオン 
    
//  Uimula Error Codes
    private static final int UX_STATUS_OK = 0;
    private static final int UX_STATUS_NG = -1;
    private static final int UX_STATUS_ERR_PARAM = -2;
    
    /**
     * Assigned only by INIT, so it is null until INIT has run.
     */
    private MicroServer ms;
    /**
     * Inner listener registered with the MicroServer on INIT; it fires events through this
     * component.
     */
    private listener mListener;
    
    public ux_NavSystem(Object uieplayerImplementationDetails) {
        super(uieplayerImplementationDetails);
    }

    @Override
    public int getInterfaceId(String ifxName) {
        // Returns 0 only for the exact name ux_INavSystem, otherwise -1.
        return INTERFACE_NAME.equals(ifxName) ? INTERFACE_ID : -1;
    }

    @Override
    public void call(int ifxId, int functionIndex, CallContext callContext) {
        // Calls with any other interface id are ignored and set no return value.
        switch(ifxId)
        {
        case INTERFACE_ID:
            processFunction(functionIndex, callContext);
            break;
        default:
            break;
        }
    }
    
    private void processFunction(int functionIndex, CallContext callContext) {
        
        switch(functionIndex)
        {
        case INIT:
            // Each INIT call fetches the server, registers a new listener and then returns 0.
            ms = MicroServer.getInstance();
            mListener = new listener(this);
            ms.registerSPPConnectionNotify(mListener);
            callContext.setReturnValue(new Integer(0));
            
            break;
            
        case GETSTATE:
            getState(callContext);
            break;
            
        case GETDATA:
            getData(callContext);
            break;
            
        case SENDEVENT:
            sendEvent(callContext);
            break;
            
        case CHANGETETHERSTATE:
            changeTetherState(callContext);
            break;
            
        case CHANGEAUDIOSOURCE:
            changeAudioSource(callContext);
            break;
            
        case SETDISPLAYSTATE:
            setDisplayState(callContext);
            break;
        
        case GETDISPLAYSTATE:
            getDisplayState(callContext);
            break;
        
        case EXTENSION:
            extension(callContext);
            break;
        
        case GETDATAINT:
            getDataInt(callContext);
            break;
            
        case CRC16:
            crc16(callContext);
            break;
            
        case SETAUTORUNMODE:
            setAutoRunMode(callContext);
        	break;
        	
        case GETAUTORUNMODE:
        	getAutoRunMode(callContext);
        	break;
        	
        // Unknown indexes are silently ignored and leave no return value set.
        default:
            break;
        }
    }
    
    private void getState(CallContext callContext) {
        Object[] parameters = new Object[] {
                TYPE_INTEGER,       // uimula_NavSystem_status
        };
        
        if(callContext.getParameters(parameters))
        {
            // Only UX_NAVSYS_STAT_TETHER is answered; every other status type returns -2, the
            // parameter error. For example, type 5 with the SPP link up returns 2 (connected), and
            // with the link down returns 1 (disconnected).
            int ret = UX_STATUS_ERR_PARAM;
            int type = ((Integer)parameters[0]).intValue();
            switch(type)
            {
            case UX_NAVSYS_STAT_TETHER:
                if(ms.isSPPConnected())
                    ret = UX_NAVSYS_TETHER_STAT_CONNECT;
                else
                    ret = UX_NAVSYS_TETHER_STAT_DISCONNECT;
                break;
                
            default :
                break;
            }
            callContext.setReturnValue(new Integer(ret));
        }
    }
    
    private void getData(CallContext callContext) {
    }
    
    private void sendEvent(CallContext callContext) {
        
    }

    private void changeTetherState(CallContext callContext) {
        Object[] parameters = new Object[] {
                TYPE_INTEGER,       // uimula_NavSystem_TetherState
        };
        
        if(callContext.getParameters(parameters))
        {
            // Only a disconnect request (1) acts: it drops the SPP link and returns 0. A connect
            // request (2) or any other value returns -2 and changes nothing.
            int ret = UX_STATUS_ERR_PARAM;
            int state = ((Integer)parameters[0]).intValue();
            switch(state)
            {
            case UX_NAVSYS_TETHER_STAT_DISCONNECT:
                ms.disconnectSPP();
                ret = UX_STATUS_OK;
                break;
                
            default :
                break;
            }
            callContext.setReturnValue(new Integer(ret));
        }
    }

//  音声入力種別
    private void changeAudioSource(CallContext callContext) {
        
    }
    
    private void setDisplayState(CallContext callContext) {
        
    }
    
    private void getDisplayState(CallContext callContext) {
        
    }
    
    private void extension(CallContext callContext) {
        
    }
    
    private void getDataInt(CallContext callContext) {
        
    }
    
    private void crc16(CallContext callContext) {
    	
    }
    
    private void setAutoRunMode(CallContext callContext) {
    	Object[] parameters = new Object[] {
    			TYPE_BOOLEAN,       // 自動起動モード
    	};

    	// Nothing is returned to the script. When the boolean parameter cannot be read, the stored
    	// value is left as it was.
    	if(callContext.getParameters(parameters))
    	{
    		boolean mode = ((Boolean)parameters[0]).booleanValue();
    		
    		PlayerApp playerApp = (PlayerApp) uieInternal_getPlayer().getPlayerApp();
    		// Mode 0 is MODE_PRIVATE. getAutoRunMode reads the same file and key, so the two names
    		// must stay in step.
    		SharedPreferences prefs = playerApp.getSharedPreferences("RunModePref", 0);
    		SharedPreferences.Editor editor = prefs.edit();
    		if(mode)
    			editor.putBoolean("AutoRun", true);
    		else
    			editor.putBoolean("AutoRun", false);
    		
    		// commit writes synchronously, so a later getAutoRunMode sees the new value.
    		editor.commit();
    	}
    }
    
    private void getAutoRunMode(CallContext callContext) {
    	// No parameters are read; the stored flag is returned as a Boolean.
    	if(callContext != null)
    	{
    		boolean ret = false;
    		
    		PlayerApp playerApp = (PlayerApp) uieInternal_getPlayer().getPlayerApp();
    		SharedPreferences prefs = playerApp.getSharedPreferences("RunModePref", 0);
    		// Defaults to false when the key has never been written.
    		boolean mAutoRun = prefs.getBoolean("AutoRun", false);
    		if(mAutoRun)
    			ret = true;
    		else
    			ret = false;
    		
    		callContext.setReturnValue(new Boolean(ret));
    	}
    }
    
    /**
     * Keeps the component passed at INIT and fires its events on that instance.
     */
    private class listener extends MicroServerSPPConnectionListner {
        private ux_NavSystem mInstance;
        public listener(ux_NavSystem instance)
        {
            mInstance = instance;
        }
        
        @Override
        public synchronized void onConnectionEvent(int status)
        {
            // The event payload is event type 5 (tether state changed), then the new tether state
            // (2 or 1), then 0 and null.
            Object []parm = new Object[4];
            // Status 1 means connected; every other status is reported as disconnected.
            if(status == 1)
            {
                // connect
                parm[0] = UX_NAVSYS_EVENT_TETHER_STATE_CHANGED;
                parm[1] = UX_NAVSYS_TETHER_STAT_CONNECT;
                parm[2] = 0;
                parm[3] = null;
            }
            else
            {
                // disconnect
                parm[0] = UX_NAVSYS_EVENT_TETHER_STATE_CHANGED;
                parm[1] = UX_NAVSYS_TETHER_STAT_DISCONNECT;
                parm[2] = 0;
                parm[3] = null;
            }
            
            // Hands the four-element payload to fireEvent with both leading arguments set to 0.
            mInstance.fireEvent(0, 0, parm);
        }
    }
}
