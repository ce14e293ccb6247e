/*
 * Exposes a scripting component under the interface ux_IFile, whose call method dispatches on a
 * function index. Only three indexes do work: init returns 0, the root-path query returns a
 * constant string, and the read index loads a named resource through the player app. The read
 * index puts the bytes into a new uie_Bytes instance and returns it as an interface reference.
 * Every other known index returns -1, and an unknown index raises a UJML exception.
 */
package components.ux_File;

import android.util.Log;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;

import components.uie_Bytes.uie_Bytes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import dalvavan.player.android.PlayerApp;

/**
 * Implementation code of ux_File.
 */
public class ux_File extends Component {
    /**
     * Log tag.
     */
    private static final String LOGTAG = "ux_IFile";

    /**
     * Interface name of ux_IFile.
     */
    private static final String interfaceName = "ux_IFile";

    /**
     * Interface id of interface to handle as
     * returned by getInterfaceId.
     */
    private static final int interfaceId = 0;

    // 成功
    public static final int UX_FILE_ERR_OK = 0;
    // 入力異常
    public static final int UX_FILE_ERR_PARAM = -2;
    // 失敗
    public static final int UX_FILE_ERR_NG = -1;

    // Function index
    private static final int FUNCTION_INIT = 0;
    // ローカルのフォルダー削除
    private static final int FUNCTION_DELETEFOLDER = 1;
    // フォルダーコピー
    private static final int FUNCTION_COPYFOLDER = 2;
    // 削除
    private static final int FUNCTION_DELETEFILE = 3;
    // 書き込み
    private static final int FUNCTION_WRITEFILE = 4;
    // uie_bytes 読込
    private static final int FUNCTION_READFILE = 5;
    // ファイルコピー
    private static final int FUNCTION_COPYFILE = 6;
    // コピーフォルダキャンセル
    private static final int FUNCTION_CANCELCOPYFOLDER = 7;
    // ルートパス取得
    private static final int FUNCTION_GETROOTPATH = 8;

    // ルートパス
    private static final String ROOT_PATH = "";

    /**
     * Constructor of ux_File.
     * This constructor internally calls its super class' constructor.
     *
     * @param uieplayerImplementationDetails
     *         Opaque object which is passed to super class constructor as is.
     */

    public ux_File(Object uieplayerImplementationDetails) {
        super(uieplayerImplementationDetails);
    }

    @Override
    public int getInterfaceId(String ifxName) {
        // The match is exact and case-sensitive: "ux_IFile" gives id 0, and any other name gives
        // -1.
        return ((interfaceName.compareTo(ifxName) == 0) ? interfaceId : -1);
    }

    @Override
    public void call(int ifxId, int functionIndex, CallContext callContext) {
        // The default result -1 equals UX_FILE_ERR_NG and is returned unchanged by the indexes
        // that set no other value.
        int nReturn = -1;
        Log.i(LOGTAG, "ux_File:call(" + functionIndex + ")");

        // The interface id argument is not checked; dispatch depends on the function index alone.
        switch (functionIndex) {
            case FUNCTION_INIT:
                nReturn = 0;
                callContext.setReturnValue(nReturn);
                break;
            // ローカルのフォルダー削除（未実装）
            case FUNCTION_DELETEFOLDER:
                callContext.setReturnValue(nReturn);
                break;
            // フォルダーコピー（未実装）
            case FUNCTION_COPYFOLDER:
                callContext.setReturnValue(nReturn);
                break;
            // ファイル削除（未実装）
            case FUNCTION_DELETEFILE:
                callContext.setReturnValue(nReturn);
                break;
            // ファイル書き込み（未実装）
            case FUNCTION_WRITEFILE:
                callContext.setReturnValue(nReturn);
                break;
            // ファイルを読み込む
            case FUNCTION_READFILE: {
                Object[] parameters = new Object[]{
                        TYPE_STRING
                };
                // The uie_Bytes instance is created before the parameters are read. It is still
                // returned when the parameter is missing, the resource is absent or the read
                // fails, and in those cases it never receives a buffer.
                uie_Bytes comp = (uie_Bytes) getServices().createInstance("uie_Bytes");
                if (callContext.getParameters(parameters) && comp != null) {
                    Log.i(LOGTAG, (String) parameters[0]);

                    try {
                        PlayerApp activity = (PlayerApp) uieInternal_getPlayer().getPlayerApp();
                        // The single string parameter is a resource name resolved by the player
                        // app; a null stream skips the read.
                        InputStream inStream = activity.getResourceAsStream((String) parameters[0]);
                        if (inStream != null) {
                            try {
                                // ファイルからコンテンツ全体を読み込み
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                byte[] buf = new byte[4096];
                                int n;
                                // Copies in 4096-byte chunks until read returns -1, so the whole
                                // resource ends up in one array. A 10000-byte file, for example,
                                // takes reads of 4096, 4096 and 1808 bytes.
                                while ((n = inStream.read(buf)) != -1) {
                                    out.write(buf, 0, n);
                                }
                                byte[] bytes = out.toByteArray();
                                // バイト配列をコンポーネントに格納
                                comp.setByteBuffer(bytes, bytes.length);
                            } finally {
                                // The stream is closed in finally, so it closes even when read
                                // throws. An IOException from either call is logged rather than
                                // propagated.
                                inStream.close();
                            }
                        }
                    } catch (IOException e) {
                        Log.e(LOGTAG, e.toString());
                    }
                }

                // The reference is built and set as the return value before releaseInstance is
                // called on the component.
                InterfaceReference ifx = new InterfaceReference(comp, comp.getInterfaceId("uie_IBytes"));
                callContext.setReturnValue(ifx);
                getServices().releaseInstance(comp);
                break;
            }
            // ファイルコピー（未実装）
            case FUNCTION_COPYFILE:
                callContext.setReturnValue(nReturn);
                break;
            // コピーフォルダーキャンセル（未実装）
            case FUNCTION_CANCELCOPYFOLDER:
                callContext.setReturnValue(nReturn);
                break;
            // ローカルファイルパス取得
            case FUNCTION_GETROOTPATH:
                callContext.setReturnValue(ROOT_PATH);
                break;
            default:
                Log.e(LOGTAG, "Invalid function index. (" + functionIndex + ")");
                // Unknown indexes set no return value and raise an exception in the script
                // instead.
                callContext.signalUJMLException();
                break;
        }
    }
}
