/*
 * Wraps an Android edit field as a player component. Script calls arrive in call() as a function
 * index and are stored in fields. Changes to the editor are posted to the UI thread, and update
 * and dismiss events go back through getServices().fireEvent. The editor is built on the UI thread
 * after construction, so each UI-side step first checks it for null. prepare, show and hide attach
 * and detach the editor in a UieLayout parent through queued view operations, and show also hooks
 * the nearest scrolling parent so the field is scrolled into view when the keyboard opens. One
 * static holder, shared by all text boxes, records the pending keyboard show or hide request,
 * which setSoftKeyboardState applies and then clears.
 */
package components.uie_TextBox;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.PaintContext;

import dalvavan.player.android.AndroidInterruptEventHandler;
import dalvavan.player.android.IAndroidInterrupt;
import dalvavan.player.android.KeyboardListener;
import dalvavan.player.android.PlayerApp;
import dalvavan.player.android.UieLayout;
import dalvavan.player.android.VersionedViewDelegate;
import dalvavan.player.android.ViewElement;

/**
 * Listens for interrupt events through onEvent and for keyboard size changes through
 * keyboardShown, and acts on both only while its editor is attached.
 */
public class uie_TextBox extends Component implements IAndroidInterrupt,KeyboardListener
{
    /**
     * getInterfaceId returns this id for an exact name match, and every event this component fires
     * uses it.
     */
    private final static int interfaceId = 0;
    private final static String interfaceName = "uie_TextBox";
    
    private final PlayerApp _activity;
    /**
     * Request code passed to getServices().extra() by getAppProperty when it looks up an
     * application property.
     */
    private final int GET_APP_PROPERTY = 21;
    private final static String fontsize_key = "EDITFONTSIZE";
    private final static String fontface_key = "EDITFONTFACE";
    /**
     * Starts at 0 in every new instance, so the constructor's font setup always runs and then sets
     * it to 8192. It also seeds _maximumSize, the editor's length limit.
     */
    private int MAX_SIZE         =  0;

    private CustomEditText _editor = null;

    /**
     * Cached text. setContents sets it after truncating it to _maximumSize, and getContents
     * refreshes it from the editor. It is returned as is while no editor exists.
     */
    private String _contents = new String("");
    private int _maximumSize = 0;
    private String _hintText = null;

    /**
     * InputType bits for the editor. setRestriction replaces them all, setModifier ORs in or
     * clears single flags, and the getters re-read them from the editor before decoding them.
     */
    private int _constraints = InputType.TYPE_CLASS_TEXT;
    /**
     * Set only by the UNEDITABLE modifier. It controls focusability, and while it is true focus is
     * never re-requested.
     */
    private boolean isReadOnly = false;
    /**
     * Needed because the ASCII restriction uses the same InputType as the e-mail restriction. Only
     * this flag lets getRestriction tell the two apart.
     */
    private boolean isAsciiOnly = false;

    /**
     * IME action applied to the editor at creation and by each setModifier. addFunctionKey changes
     * it to the search action.
     */
    private int imeOption = EditorInfo.IME_ACTION_NONE;

    private float fontSize;
    private Typeface fontFace;

    /**
     * Layout inputs for setArea. x and y come from show, the width from setBounds, and the height
     * is always replaced by WRAP_CONTENT.
     */
    private int _area_x = 0;
    private int _area_y = 0;
    private int _area_w = -1;
    private int _area_h = -1;
    /**
     * Set by setScrollPadding. autoScroll reads _scroll_y as an offset from the editor's top and
     * _scroll_h as a minimum height for the region it keeps visible.
     */
    private int _scroll_x = 0;
    private int _scroll_y = 0;
    private int _scroll_w = 0;
    private int _scroll_h = 0;
    /**
     * Nearest scrolling parent, found in show when autoScroll is on. It stays null otherwise, and
     * a null value stops autoScroll from doing anything.
     */
    private VersionedViewDelegate scrollViewParent;
    /**
     * True after each show so the editor's next layout pass scrolls it into view. The posted
     * layout runnable then clears it, and from then on focus gains call autoScroll directly.
     */
    private boolean layoutAutoScroll = true;
    /**
     * Static, so it is read from the keyboard_auto_scroll property once for all text boxes.
     * Boolean.valueOf yields true only for the text "true" in any case, and false for a missing
     * property.
     */
    private static Boolean autoScroll = null;

    /**
     * Maps the integer index given to call() onto an operation. getFunction searches the values in
     * order and throws IllegalArgumentException for any index not listed, so call() fails before
     * its switch on an unknown index.
     */
    private enum FUNCTION
    {
        FUNCTION_getCursorPosition(0),
        FUNCTION_setContents(1),
        FUNCTION_getContents(2),
        FUNCTION_setRestriction(3),
        FUNCTION_getRestriction(4),
        FUNCTION_setModifier(5),
        FUNCTION_getModifier(6),
        FUNCTION_setInitialInputMode(7),
        FUNCTION_setMaximumSize(8),
        FUNCTION_getMaximumSize(9),
        FUNCTION_addFunctionKey(10),
        FUNCTION_setTitle(11),
        FUNCTION_setBounds(12),
        FUNCTION_setTextColor(13),
        FUNCTION_setHeaderData(14),
        FUNCTION_setFontColor(15),
        FUNCTION_setFontSize(16),
        FUNCTION_setScrollPadding(17);
        ;
        private int functionIndex;
        FUNCTION(int functionIndex)
        {
            this.functionIndex = functionIndex;
        }
        public int functionIndex() {
            return functionIndex;
        }

        public static FUNCTION getFunction(int i) {
            for (FUNCTION e : values()) {
                if (e.functionIndex() == i) return e;
            }
            throw new IllegalArgumentException(i + " is not a legal index");
        }
    };

    /**
     * Event indices sent with fireEvent. ON_UPDATE carries the current text and ON_DISMISS carries
     * no arguments.
     */
    private enum Event
    {
        ON_SELECT(0),
        ON_DISMISS(1),
        ON_UPDATE(2),
        ;
        private int eventIndex;
        Event(int eventIndex)
        {
            this.eventIndex = eventIndex;
        }
        public int eventIndex() {
            return eventIndex;
        }
        public static Event getEvent(int i) {
            for (Event e : values()) {
                if (e.eventIndex() == i) return e;
            }
            throw new IllegalArgumentException("There is no event for index " + i);
        }
    };

    /**
     * Script-side modifier codes. ujmlModifierToConstraintFlag maps some of them to InputType
     * flags, and UNEDITABLE, CAPS_ALL and UPDATE_EVENT also have their own branches in
     * setModifier.
     */
    private static final int TEXTBOX_MODIFIER_PASSWORD = 1;
    private static final int TEXTBOX_MODIFIER_UNEDITABLE = 2;
    private static final int TEXTBOX_MODIFIER_SENSITIVE = 3;
    private static final int TEXTBOX_MODIFIER_NON_PREDICTIVE = 4;
    private static final int TEXTBOX_MODIFIER_INITIAL_CAPS_WORD = 5;
    private static final int TEXTBOX_MODIFIER_INITIAL_CAPS_SENTENCE = 6;
    private static final int TEXTBOX_MODIFIER_MULTI_LINE = 7;
    private static final int TEXTBOX_MODIFIER_ROUNDED_RECT = 8;
    private static final int TEXTBOX_MODIFIER_AUTO_EDIT = 9;
    private static final int TEXTBOX_MODIFIER_CANCEL_ICON = 10;
    private static final int TEXTBOX_MODIFIER_CAPS_ALL = 11;
    private static final int TEXTBOX_MODIFIER_UPDATE_EVENT = 12;

    private static final int TEXTBOX_COMMAND_SEARCH = 15;

    /**
     * Script-side restriction codes. setRestriction turns each into an InputType and
     * getRestriction turns the InputType back into a code.
     */
    private static final int TEXTBOX_RESTRICTION_ANY = 0;
    private static final int TEXTBOX_RESTRICTION_EMAILADDR = 1;
    private static final int TEXTBOX_RESTRICTION_NUMERIC = 2;
    private static final int TEXTBOX_RESTRICTION_PHONENUMBER = 3;
    private static final int TEXTBOX_RESTRICTION_URL = 4;
    private static final int TEXTBOX_RESTRICTION_DECIMAL = 5;
    private static final int TEXTBOX_RESTRICTION_ASCII = 7;

    private static final int SET_CUSTOM_DISPLAY = 36;
    private static final int RESTORE_PLAYER_DISPLAY = 37;

    /**
     * Sends ON_UPDATE with the whole current text after each edit. It is added to the editor only
     * through the UPDATE_EVENT modifier.
     */
    private final TextWatcher _textwatcher = new TextWatcher()
    {
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        { }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        { }

        public void afterTextChanged(Editable s)
        {
            // Reads the editor rather than the Editable argument, though both hold the same text
            // here.
            String text = _editor.getText().toString();
            uie_TextBox.this.getServices().fireEvent(interfaceId,Event.ON_UPDATE.eventIndex(), new Object[]{text});
        }
    };

    /**
     * Set and read only on the UI thread. It keeps the watcher from being added twice when
     * UPDATE_EVENT is turned on repeatedly.
     */
    private boolean textWatcherSet = false;
    /**
     * Window token used to hide or show the soft keyboard. It is captured in show and when focus
     * is gained, and it stays null until the editor has been attached.
     */
    private IBinder imWindowBinder;

    /**
     * Reads the font settings before editor creation is posted, because the posted initEditor uses
     * fontSize and fontFace.
     */
    public uie_TextBox(Object uieplayerImplementationDetails)
    {
        super(uieplayerImplementationDetails);
        _activity = (PlayerApp)uieInternal_getPlayer().getPlayerApp();
        if (MAX_SIZE <= 0) {
            // Densities above 1.3 use the hdpi property, those below 0.8 use the ldpi property,
            // and all others use an empty suffix.
            float density = _activity.getResources().getDisplayMetrics().density;
            String dpi = "";
            if (density > 1.3) dpi = "hdpi";
            if (density < 0.8) dpi = "ldpi";
            // The lookup goes in order: the density-specific key, then the plain key, then the
            // activity's default size. A non-numeric property makes Integer.parseInt throw
            // NumberFormatException out of the constructor.
            String s = getAppProperty(fontsize_key + "_" + dpi);
            int fontsize = 0;
            if (s != null) {
                fontsize = Integer.parseInt(s);
            }
            else {
                s = getAppProperty(fontsize_key);
                if (s != null) {
                    fontsize = Integer.parseInt(s);
                }
                else {
                    fontsize = _activity.getDefaultFontSizeEx();
                }
            }
            // Converts the configured pixel size into the scaled units setTextSize expects. For
            // example, 24 at density 1.5 gives 16.
            fontSize = (float)fontsize/_activity.getResources().getDisplayMetrics().density;
            s = getAppProperty(fontface_key + "_" + dpi);
            Typeface typeface;
            if (s != null) {
                typeface = Typeface.create(s,Typeface.NORMAL);
            }
            else {
                s = getAppProperty(fontface_key);
                if (s != null) {
                    typeface = Typeface.create(s,Typeface.NORMAL);
                }
                else {
                    // With no face configured, a null family name gives the platform's default
                    // typeface in normal style.
                    typeface = Typeface.create((String) null,Typeface.NORMAL);
                }
            }
            fontFace = typeface;
            MAX_SIZE = 8192;
            _maximumSize = MAX_SIZE;
            // Editor creation runs later on the UI thread. Until it does, _editor is null and
            // call() falls back to the cached fields.
            _activity.runOnUiThread( new Runnable() {
                public void run() {
                    initEditor("constructor");
                }
            } );
        }
        _maximumSize = MAX_SIZE;
        // Registers for onEvent callbacks, and release removes the registration.
        AndroidInterruptEventHandler.INSTANCE.subscribeInterruptObject(this);
        // Only the first instance reads the property. Later instances reuse the static value.
        if (autoScroll == null) {
            autoScroll = Boolean.valueOf(_activity.getAppProperty("keyboard_auto_scroll"));
        }
    }

    /**
     * Synchronized and idempotent. It is reached from the constructor's posted runnable and again
     * from show if the editor still does not exist there.
     */
    private synchronized void initEditor(String loc)
    {
        if (_editor == null) {
            _editor = new CustomEditText(_activity);
            _editor.setInputType(InputType.TYPE_CLASS_TEXT);
            _editor.setTextSize(fontSize);
            _editor.setTypeface(fontFace);
            _editor.setImeOptions(imeOption);
            // Transparent background and zero padding mean the editor draws only its text, inside
            // the area given by setArea.
            _editor.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            _editor.setPadding(0,0,0,0);
            // Applies the size limit to typed and set text. The constructor has already set
            // _maximumSize to 8192.
            _editor.setLengthFilter(_maximumSize);
        }
    }

    /**
     * The comparison is exact and case-sensitive. Any other name gives -1.
     */
    public int getInterfaceId(String ifxName)
    {
        if (interfaceName.compareTo(ifxName) == 0)
            return interfaceId;
        return -1;
    }

    /**
     * Runs off the UI thread. Each setter stores its value in a field, copies it to a final local,
     * and posts the editor change. Each getter reads the editor under its own lock, or falls back
     * to the field when there is no editor yet.
     */
    public void call(final int ifxId, int functionIndex, CallContext callContext)
    {
        final FUNCTION function = FUNCTION.getFunction(functionIndex);
        switch(function)
        {
            case FUNCTION_setContents:
            {
                Object[] parameters = { TYPE_STRING };
                if (callContext.getParameters(parameters)) {
                    _contents = (String)parameters[0];
                    // Truncates before posting, so the editor and the cached copy get the same
                    // text.
                    limitContents();
                    final String contents = _contents;
                    _activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (_editor != null) {
                            _editor.setText( contents );
                            // Puts the cursor after the last character. It is skipped for empty
                            // text.
                            if (contents.length() > 0) {
                                _editor.setSelection(contents.length());
                            }
                        }
                        }
                    });
                }
            }
                break;

            case FUNCTION_getContents:
            {
                if (_editor != null) {
                    synchronized (_editor) {
                        // Refreshes the cache so a later call without an editor still returns the
                        // latest typed text.
                        _contents = _editor.getText().toString();
                    }
                }
                callContext.setReturnValue(_contents);
            }
            break;

            case FUNCTION_setRestriction:
            {
                Object[] parameters = { TYPE_INTEGER };
                if (callContext.getParameters(parameters)) {
                    int restriction = 0;
                    // Any restriction other than ASCII drops the ASCII filter. A code not listed
                    // below leaves restriction at 0.
                    isAsciiOnly = false;
                    switch ((Integer) parameters[0]) {
                        case TEXTBOX_RESTRICTION_ANY:
                            restriction = InputType.TYPE_CLASS_TEXT;
                            break;
                        case TEXTBOX_RESTRICTION_URL:
                            restriction = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                            break;
                        case TEXTBOX_RESTRICTION_EMAILADDR:
                            restriction = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                            break;
                        case TEXTBOX_RESTRICTION_DECIMAL:
                            restriction = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                            break;
                        case TEXTBOX_RESTRICTION_PHONENUMBER:
                            restriction = InputType.TYPE_CLASS_PHONE;
                            break;
                        case TEXTBOX_RESTRICTION_NUMERIC:
                            restriction = InputType.TYPE_CLASS_NUMBER;
                            break;
                        case TEXTBOX_RESTRICTION_ASCII:
                            // Same input type as the e-mail restriction. The separate flag adds
                            // AsciiFilter on top of it.
                            restriction = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                            isAsciiOnly = true;
                            break;
                    }
                    _constraints = restriction;
                    final int constraints = _constraints;
                    _activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (_editor != null) {
                        _editor.setInputType(constraints);
                                _editor.setAsciiFilter(isAsciiOnly);
                                // Every restriction change also removes the all-caps filter, so
                                // CAPS_ALL must be set again afterwards.
                                _editor.setAllCapsFilter(false);
                            }
                        }
                    });
                }
                break;
            }
            case FUNCTION_getRestriction:
            {
                // Checked before the input type, because that type alone would decode as
                // EMAILADDR.
                if (isAsciiOnly) {
                    callContext.setReturnValue(TEXTBOX_RESTRICTION_ASCII);
                    break;
                }
                if (_editor != null) {
                    synchronized (_editor) {
                        // Only exact input types match the cases below. For example,
                        // TYPE_CLASS_TEXT with CAP_WORDS added by setModifier matches none of
                        // them, so retval stays 0, the ANY code.
                        _constraints = _editor.getInputType();
                    }
                }
                int retval = 0;
                switch (_constraints) {
                    case InputType.TYPE_CLASS_TEXT:
                        retval = TEXTBOX_RESTRICTION_ANY;
                        break;
                    case InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI:
                        retval = TEXTBOX_RESTRICTION_URL;
                        break;
                    case InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
                        retval = TEXTBOX_RESTRICTION_EMAILADDR;
                        break;
                    case InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL:
                        retval = TEXTBOX_RESTRICTION_DECIMAL;
                        break;
                    case InputType.TYPE_CLASS_PHONE:
                        retval = TEXTBOX_RESTRICTION_PHONENUMBER;
                        break;
                    case InputType.TYPE_CLASS_NUMBER:
                        retval = TEXTBOX_RESTRICTION_NUMERIC;
                        break;
                }
                callContext.setReturnValue(retval);
            }
            break;

            case FUNCTION_setTextColor:
                break;

            case FUNCTION_setTitle:
            {
                Object[] parameters = { TYPE_STRING };
                if (callContext.getParameters(parameters)) {
                    _hintText = (String)parameters[0];
                    _activity.runOnUiThread( new Runnable() {
                            public void run() {
                        if (_editor != null) {
                            _editor.setHint(_hintText);
                        }
                            }
                    });
                }
            }
            break;

            case FUNCTION_setModifier:
            {
                Object[] parameters = { TYPE_INTEGER, TYPE_BOOLEAN };
                if (callContext.getParameters(parameters)) {
                    Integer constraint = (Integer) parameters[0];
                    Boolean setConstraint = (Boolean) parameters[1];

                    // A flag of 0 leaves _constraints unchanged, but the branches below and the
                    // queued reapply still run.
                    int flag = ujmlModifierToConstraintFlag(constraint);
                    if (flag != 0) {
                        if (setConstraint)
                            _constraints |= flag;
                        else {
                            // Turning off NON_PREDICTIVE clears NO_SUGGESTIONS and also turns on
                            // auto-correct and auto-complete. Other modifiers only clear their own
                            // bit.
                            if (constraint == TEXTBOX_MODIFIER_NON_PREDICTIVE) _constraints = (_constraints & ~flag) | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
                            else _constraints &= ~flag;
                        }
                    }
                    // UNEDITABLE maps to no InputType flag. It only changes focusability through
                    // isReadOnly.
                    if (constraint == TEXTBOX_MODIFIER_UNEDITABLE) {
                        isReadOnly = setConstraint;
                    }
                    else if (constraint == TEXTBOX_MODIFIER_CAPS_ALL) {
                        final boolean allCaps = setConstraint;
                        _activity.runOnUiThread( new Runnable() {
                            public void run() {
                                if (_editor != null) {
                                    _editor.setAllCapsFilter(allCaps);
                                }
                            }
                        });
                    }
                    else if (constraint == TEXTBOX_MODIFIER_UPDATE_EVENT) {
                        final boolean addListener = setConstraint;
                        // Runs on the UI thread, where textWatcherSet is also read. Removing a
                        // watcher that was never added is allowed.
                        _activity.runOnUiThread( new Runnable() {
                            public void run() {
                                if (_editor != null) {
                                    if (addListener) {
                                        if (!textWatcherSet) {
                                            textWatcherSet = true;
                                            _editor.addTextChangedListener(_textwatcher);
                                        }
                                    }
                                    else {
                                        textWatcherSet = false;
                                        _editor.removeTextChangedListener(_textwatcher);
                                    }
                                }
                            }
                        });
                    }
                    // Queued rather than posted. It reads _constraints, isReadOnly and imeOption
                    // when it runs, not when it is queued, so later calls can change what it
                    // applies.
                    _activity.queueViewOperation( new PlayerApp.ViewOperation() {
                        public void run() {
                            if (_editor != null) {
                                _editor.setInputType(_constraints);
                                _editor.setFocusable(!isReadOnly);
                                _editor.setFocusableInTouchMode(!isReadOnly);
                                _editor.setImeOptions(imeOption);
                                if (!isReadOnly) {
                                    // Dropping and retaking focus only on a visible, attached
                                    // editor lets the new input type and IME options take effect
                                    // on the active field.
                                    if ((_editor.getVisibility() == View.VISIBLE) && (_editor.getParent() != null)) {
                                        _editor.clearFocus();
                                        _editor.requestFocus();
                                    }
                                } else {
                                    _editor.clearFocus();
                                    // A read-only field gives up focus and hides the keyboard
                                    // through its own window token.
                                    InputMethodManager imm = (InputMethodManager)_editor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(_editor.getWindowToken(), 0);
                                }
                            }
                        }
                        public String getRequestor() {
                            return null;
                        }
                        public String getOperationType() {
                            return null;
                        }
                    } );
                }
            }
            break;

            case FUNCTION_getModifier:
            {
                Object[] parameters = { TYPE_INTEGER };
                if (callContext.getParameters(parameters)) {
                    if (_editor != null) {
                        synchronized (_editor) {
                            _constraints = _editor.getInputType();
                        }
                    }

                    boolean enable = false;

                    Integer constraint = (Integer)parameters[0];
                    int flag = ujmlModifierToConstraintFlag(constraint);
                    // UNEDITABLE comes from isReadOnly, and other modifiers test their flag bit in
                    // the editor's input type. PASSWORD and SENSITIVE share a bit, so setting
                    // either one makes both report true.
                    if (constraint == TEXTBOX_MODIFIER_UNEDITABLE) {
                        enable = isReadOnly;
                    } else if (flag != 0) {
                        if ((_constraints & flag) != 0)
                            enable = true;
                        else
                            enable = false;
                    }
                    callContext.setReturnValue(enable);
                }
            }
            break;

            case FUNCTION_setMaximumSize:
            {
                Object[] parameters = { TYPE_INTEGER };
                if (callContext.getParameters(parameters)) {
                    _maximumSize = (Integer)parameters[0];
                    final int maximumSize = _maximumSize;
                    _activity.runOnUiThread( new Runnable() {
                        public void run() {
                            if (_editor != null) {
                                _editor.setLengthFilter(maximumSize);
                            }
                        }
                    });
                    // Also cuts the cached text to the new limit. For example, a 10-character
                    // cache with a limit of 4 keeps its first 4 characters.
                    limitContents();
                }
            }
            break;

            case FUNCTION_getMaximumSize:
            {
                callContext.setReturnValue(_maximumSize);
            }
            break;

            case FUNCTION_getCursorPosition:
            {
                // Gives -1 while no editor exists. Otherwise it is the selection start, which is
                // the cursor when nothing is selected.
                int pos = -1;
                if (_editor != null) {
                    synchronized (_editor) {
                        pos = _editor.getSelectionStart();
                    }
                }
                callContext.setReturnValue(pos);
            }
            break;

            case FUNCTION_setInitialInputMode:
                break;

            case FUNCTION_addFunctionKey:
            {
                Object[] parameters = { TYPE_STRING, TYPE_INTEGER };
                if (callContext.getParameters(parameters)) {
                    switch ((Integer)parameters[1]) {
                        case TEXTBOX_COMMAND_SEARCH:
                            // Only the search command code is handled. Any other command code is
                            // read and ignored.
                            imeOption = EditorInfo.IME_ACTION_SEARCH;
                            _activity.runOnUiThread( new Runnable() {
                                public void run() {
                        if (_editor != null) {
                                _editor.setImeOptions(imeOption);
                                    // Refocuses only an editable, visible, attached editor, so the
                                    // new IME action reaches the active input session.
                                    if ((!isReadOnly) && (_editor.getVisibility() == View.VISIBLE) && (_editor.getParent() != null)) {
                                        _editor.clearFocus();
                                        _editor.requestFocus();
                                    }
                                }
                                }
                            } );
                            break;
                    }
                }
            }
            break;

            case FUNCTION_setHeaderData:
            {
                Object[] parameters = { TYPE_REFERENCE };
                if (callContext.getParameters(parameters)) {
                }
            }
            break;
            case FUNCTION_setBounds:
            {
                Object[] parameters = {TYPE_INTEGER, TYPE_INTEGER};
                if (callContext.getParameters(parameters)) {
                    // The height is stored, but setArea replaces it with WRAP_CONTENT, so only the
                    // width reaches the layout params.
                    _area_w = (Integer) parameters[0];
                    _area_h = (Integer) parameters[1];
                    setArea();
                }
                break;
            }
            case FUNCTION_setFontColor:
            {
                Object[] parameters = {TYPE_INTEGER};
                if (callContext.getParameters(parameters)) {
                    final int color = (Integer) parameters[0];
                    setFontcolor(color);
                }
                break;
            }
            case FUNCTION_setFontSize:
            {
                Object[] parameters = {TYPE_INTEGER};
                if (callContext.getParameters(parameters)) {
                    final int size = (Integer) parameters[0];
                    setFontSize(size);
                }
                break;
            }
            case FUNCTION_setScrollPadding:
            {
                Object[] parameters = {TYPE_INTEGER,TYPE_INTEGER,TYPE_INTEGER,TYPE_INTEGER};
                if (callContext.getParameters(parameters)) {
                    // Takes effect the next time autoScroll runs. Nothing is scrolled here.
                    _scroll_x = (Integer) parameters[0];
                    _scroll_y = (Integer) parameters[1];
                    _scroll_w = (Integer) parameters[2];
                    _scroll_h = (Integer) parameters[3];
                }
                break;
            }
            default: callContext.signalUJMLException();
                break;
        }
    }
    /**
     * Posted to the UI thread. The color reaches the editor through setTextColor.
     */
    private void setFontcolor(final int color)
    {
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                _editor.setTextColor(color);
            }
        });
    }

    /**
     * The activity turns the script size into pixels, and the value is divided by density as in
     * the constructor. The new fontSize is kept for later use.
     */
    private void setFontSize(final int size)
    {
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                fontSize = (float)_activity.getFontSize(size, 0, 0) / _editor.getContext().getResources().getDisplayMetrics().density;
                _editor.setTextSize(fontSize);
            }
        });
    }

    /**
     * PASSWORD and SENSITIVE both give the password variation. Any code without a case, such as
     * UNEDITABLE, ROUNDED_RECT or UPDATE_EVENT, gives 0, which setModifier treats as no change to
     * the input type.
     */
    private int ujmlModifierToConstraintFlag(int modifier)
    {
        int flag = 0;
        switch (modifier) {
            case TEXTBOX_MODIFIER_PASSWORD :
                flag = InputType.TYPE_TEXT_VARIATION_PASSWORD;
                break;
            case TEXTBOX_MODIFIER_NON_PREDICTIVE:
                flag = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                break;
            case TEXTBOX_MODIFIER_INITIAL_CAPS_WORD:
                flag = InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                break;
            case TEXTBOX_MODIFIER_INITIAL_CAPS_SENTENCE:
                flag = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                break;
            case TEXTBOX_MODIFIER_CAPS_ALL:
                flag = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                break;
            case TEXTBOX_MODIFIER_MULTI_LINE:
                flag = InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                break;
            case TEXTBOX_MODIFIER_SENSITIVE:
                flag = InputType.TYPE_TEXT_VARIATION_PASSWORD;
                break;
        }
        return flag;
    }

    /**
     * Undoes the constructor's interrupt subscription and the keyboard listener that show added to
     * the scroll parent.
     */
    public void release()
    {
        AndroidInterruptEventHandler.INSTANCE.unsubscribeInterruptObject(this);

        if (scrollViewParent != null) {
            scrollViewParent.removeKeyboardSizeChangeListener(this);
        }
    }

    /**
     * The first call adopts the editor as this component's view. Later calls mark it for
     * reparenting and remember the old parent, so show moves it under ViewElement.currentView.
     */
    public void prepare()
    {
        if (thisView == null) {
            thisView = _editor;
        } else {
            needsReparenting = true;
            oldParent = parentView;
        }
        parentView = ViewElement.currentView;
        limitContents();
    }
    public void unprepare()
    {
    }

    /**
     * Rebuilds the layout params from the new position and resets layoutAutoScroll. It queues the
     * attach only when the parent is a UieLayout, because the removeView and addView calls need
     * that type.
     */
    public void show(int absoluteX,int absoluteY)
    {
        _area_x = absoluteX;
        _area_y = absoluteY;
        setArea();
        layoutAutoScroll = true;
        if ((parentView instanceof UieLayout) && (layoutParams != null)) {
            final UieLayout pview = (UieLayout)parentView;
            final UieLayout oview = (UieLayout)oldParent;
            oldParent = null;
            final ViewGroup.LayoutParams cparams = layoutParams;
            // The flag is copied and cleared at once, so one prepare causes at most one forced
            // reparent.
            final boolean forceReparenting = needsReparenting;
            needsReparenting = false;
            _activity.queueViewOperation(
                    new Component.ComponentViewOperation() {
                        public void run() {
                            if (_editor == null) {
                                // The constructor's posted creation may not have run yet, so it is
                                // done here.
                                initEditor("show");
                            }
                            final CustomEditText cview = _editor;
                            // Detaches from the parent remembered by prepare, or from whatever
                            // parent the editor has, so the addView below does not fail on a view
                            // that already has a parent.
                            if (forceReparenting)
                                if (cview.getParent() != null) {
                                    if (oview != null) oview.removeView(cview);
                                    else ((ViewGroup)cview.getParent()).removeView(cview);
                                }
                            if (cview.getParent() == null) {
                                cview.clearFocus();
                                cview.setLayoutParams(cparams);
                                try {
                                    pview.addView(cview,cparams);
                                    cview.setVisibility(View.VISIBLE);
                                    // Hooks the scroll parent for keyboard-size callbacks. With a
                                    // scroll parent, focus is left to the layout-pass scroll
                                    // instead of being requested here.
                                    if (autoScroll) {
                                        scrollViewParent = (VersionedViewDelegate) UieLayout.findTouchParent(cview);
                                        if (scrollViewParent != null) {
                                            _activity.registerKeyboardListener(scrollViewParent);
                                            scrollViewParent.addKeyboardSizeChangeListener(uie_TextBox.this);
                                        }
                                    }
                                    if (!autoScroll || scrollViewParent == null) {
                                        cview.requestFocus();
                                    }
                                    imWindowBinder = cview.getWindowToken();
                                    // Records a pending Shown request in the shared holder.
                                    // setSoftKeyboardState later uses it to raise the keyboard for
                                    // this editor.
                                    synchronized (keyboardStateHolder) {
                                        keyboardStateHolder.keyboardState = KeyboardState.Shown;
                                        keyboardStateHolder.editView = cview;
                                        keyboardStateHolder.binder = imWindowBinder;
                                    }
                                }
                                catch(Exception ex) {}
                            }
                        }
                        public String getOperationType() { return "show()"; }
                    }
            );
        }
    }

    /**
     * Queues a Hidden request before detaching, so the keyboard is dismissed through the token
     * captured when the editor was shown.
     */
    public void hide()
    {
        if ((parentView instanceof UieLayout) && (_editor != null)) {
            final CustomEditText cview = _editor;
            final UieLayout pview = (UieLayout)parentView;
            _activity.queueViewOperation(
                    new Component.ComponentViewOperation() {
                        public void run() {
                            if (cview != null) {
                                synchronized (keyboardStateHolder) {
                                    keyboardStateHolder.keyboardState = KeyboardState.Hidden;
                                    keyboardStateHolder.editView = cview;
                                    keyboardStateHolder.binder = imWindowBinder;
                                }
                                cview.clearFocus();
                                cview.setVisibility(View.GONE);
                                pview.removeView(cview);
                            }
                        }
                        public String getOperationType() { return "hide()"; }
                    }
            );
        }
        // Cleared every time. The next show rebuilds it through setArea before testing it.
        layoutParams = null;
    }


    public void paint(PaintContext paintContext) {}

    /**
     * Truncates only the cached text. For example, "abcdef" with a limit of 3 becomes "abc", and
     * null is left as it is.
     */
    private void limitContents() {
        if ((_contents != null) && (_contents.length() > _maximumSize)) {
            _contents = _contents.substring(0,_maximumSize);
        }
    }

    /**
     * Fixes the height to WRAP_CONTENT on each call, so the height given to setBounds is
     * overwritten.
     */
    private void setArea()
    {
        _area_h = ViewGroup.LayoutParams.WRAP_CONTENT;
        int x = _area_x;
        int y = _area_y;
        int w = _area_w;
        int h = _area_h;
        layoutParams = new UieLayout.LayoutParams(w, h, x, y);
    }

    /**
     * The services fill slot 1 of the array in place. It returns null when the property is not
     * set.
     */
    protected String getAppProperty(String key)
    {
        Object[] obParam = new Object[] { key, null };
        getServices().extra(GET_APP_PROPERTY, obParam);
        return (String)obParam[1];
    }

    /**
     * Event 0 hides the keyboard and event 1 brings it back, each only while the editor is
     * attached.
     */
    public void onEvent(short event)
    {
        switch (event) {
            case 0:
                if (_editor != null && _editor.getParent() != null) {
                    InputMethodManager imm = (InputMethodManager) _editor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(imWindowBinder, 0);
                }
                break;
            case 1:
                if (_editor != null && _editor.getParent() != null) {
                    // hide first so the forced toggle always ends up showing the keyboard
                    InputMethodManager imm = (InputMethodManager) _editor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(imWindowBinder, 0);
                    imm.toggleSoftInputFromWindow(imWindowBinder, InputMethodManager.SHOW_FORCED, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Edit field that adds keyboard-state tracking, key handling, auto-scrolling and managed input
     * filters.
     */
    private class CustomEditText extends dalvavan.player.android.CustomEditText {

        private InputFilter lengthFilter = null;
        private InputFilter kindFilter = null;
        private InputFilter.AllCaps allCapsFilter = null;
        /**
         * Lets the static setSoftKeyboardState reach the owning component's scroll parent and
         * activity.
         */
        private uie_TextBox component = uie_TextBox.this;
        /**
         * Scrolls once after layout, then clears layoutAutoScroll so later focus gains scroll
         * immediately instead of waiting for a layout pass.
         */
        private Runnable autoScrollRunnable = new Runnable() {
            @Override
            public void run() {
                autoScroll();
                layoutAutoScroll = false;
            }
        };

        public CustomEditText(Context context) {
            super(context);
        }

        public CustomEditText(Context context, AttributeSet attributes) {
            super(context, attributes);
        }

        public CustomEditText(Context context, AttributeSet attributes, int defStyle) {
            super(context, attributes, defStyle);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Posting defers the scroll until layout has finished, so the positions read in
            // autoScroll are final.
            if (PlayerApp.isKeyboardAutoScroll) {
                post(autoScrollRunnable);
            }
        }

        @Override
        protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
            // Focus changes on a hidden or detached editor are ignored, which leaves both the
            // global focused view and the keyboard untouched.
            if ((getVisibility() == View.VISIBLE) && (getParent() != null)) {
                if (gainFocus) {
                    PlayerApp.currentFocusedEditView = this;
                    // Records a Shown request. If a request was already pending, this call does
                    // not apply it and leaves it for whoever set it.
                    if (!_activity.isKeyboardVisible()) {
                        imWindowBinder = this.getWindowToken();
                        boolean stateChangePending = false;
                        synchronized (keyboardStateHolder) {
                            stateChangePending = isPendingKeyboardState();
                            keyboardStateHolder.keyboardState = KeyboardState.Shown;
                            keyboardStateHolder.editView = this;
                            keyboardStateHolder.binder = imWindowBinder;
                        }
                        if (!stateChangePending) {
                            setSoftKeyboardState();
                        }
                    }
                    // The first scroll after show comes from the layout runnable. After that,
                    // gaining focus scrolls directly.
                    if (!layoutAutoScroll) {
                        autoScroll();
                    }
                } else if (PlayerApp.currentFocusedEditView == this){
                    PlayerApp.currentFocusedEditView = null;
                }
            }
        }

        /**
         * BACK and HOME are taken before the IME sees them. The keyboard is hidden and focus
         * dropped, and the event is reported as consumed, so onKeyDown does not get it; pressing
         * BACK fires the dismiss event here.
         */
        @Override
        public boolean dispatchKeyEventPreIme(KeyEvent event) {
            boolean result = false;
            if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) || (event.getKeyCode() == KeyEvent.KEYCODE_HOME)) {
                InputMethodManager imm =
                        (InputMethodManager) _editor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(imWindowBinder, 0);
                clearFocus();
                // Down and up events both pass through here. Firing only on ACTION_DOWN gives one
                // dismiss event per press.
                if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    getServices().fireEvent(interfaceId, Event.ON_DISMISS.eventIndex(), null);
                }
                result = true;
            }
            else {
                result = super.dispatchKeyEventPreIme(event);
            }
            return result;
        }
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            boolean retValue = false;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                getServices().fireEvent(interfaceId, Event.ON_DISMISS.eventIndex(), null);
                retValue = true;
            }
            else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                // In a single-line field, Enter goes to the activity's key handling. In a
                // multi-line field, the editor handles it and inserts a newline.
                if ((_constraints & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0) {
                    retValue = _activity.onKeyDown(keyCode, event);
                } else {
                    retValue = super.onKeyDown(keyCode, event);
                }
            }
            else {
                retValue = super.onKeyDown(keyCode, event);
            }
            return retValue;
        }

        /**
         * Replaces the previous length filter instead of adding another, so repeated calls never
         * stack limits.
         */
        public void setLengthFilter(int len) {
            if (lengthFilter != null) { removeFilter(lengthFilter); }
            lengthFilter = new InputFilter.LengthFilter(len);
            addFilter(lengthFilter);
        }

        /**
         * Idempotent both ways. It adds an AsciiFilter only when none is present and removes only
         * the one it added.
         */
        public void setAsciiFilter(boolean ascii) {
            if (!ascii && (kindFilter != null)) {
                removeFilter(kindFilter);
                kindFilter = null;
            } else if (ascii && (kindFilter == null)) {
                kindFilter = new AsciiFilter();
                addFilter(kindFilter);
            }
        }

        /**
         * Same add-once, remove-own pattern as setAsciiFilter, using the platform's AllCaps
         * filter.
         */
        public void setAllCapsFilter(boolean caps) {
            if (!caps && (allCapsFilter != null)) {
                removeFilter(allCapsFilter);
                allCapsFilter = null;
            } else if (caps && (allCapsFilter == null)) {
                allCapsFilter = new InputFilter.AllCaps();
                addFilter(allCapsFilter);
            }
        }

        /**
         * Appends the filter at the end of a copy of the current array. For example, [length]
         * becomes [length, ascii].
         */
        private void addFilter(InputFilter filter) {
            InputFilter[] curFilters = getFilters();
            if (curFilters == null) {
                curFilters = new InputFilter[0];
            }
            InputFilter[] newFilters = new InputFilter[curFilters.length+1];
            System.arraycopy(curFilters, 0, newFilters, 0, curFilters.length);
            newFilters[curFilters.length] = filter;
            setFilters(newFilters);
        }

        /**
         * Matches by identity and removes only the first match. It does nothing when the filter is
         * not present or the array is empty.
         */
        private void removeFilter(InputFilter filter) {
            InputFilter[] curFilters = getFilters();
            if ((curFilters != null) && (curFilters.length > 0)) {
                int fIndex = -1;
                for (int i=0;i<curFilters.length;i++) {
                    if (curFilters[i] == filter) {
                        fIndex = i;
                        break;
                    }
                }
                if (fIndex >= 0) {
                    InputFilter[] newFilters = new InputFilter[curFilters.length-1];
                    int j = 0;
                    for (int i=0;i<curFilters.length;i++) {
                        if (i == fIndex) continue;
                        newFilters[j++] = curFilters[i];
                    }
                    setFilters(newFilters);
                }
            }
        }
    }

    private static class IdFilter implements InputFilter
    {
        public CharSequence filter (CharSequence source, int start, int end, Spanned dest, int sstart, int dend)
        {
            //Pass through
            return source;
        }
    };

    /**
     * Rejects a whole insertion if any of its characters is above 127. For example, pasting "café"
     * inserts nothing, while "cafe" passes unchanged.
     */
    private static class AsciiFilter implements InputFilter
    {
        public CharSequence filter (CharSequence source, int start, int end, Spanned dest, int sstart, int dend)
        {
            int slen = source.length();
            for (int i=0;i<slen;i++) {
                if (source.charAt(i) > 127) {
                    source = "";
                    break;
                }
            }
            return source;
        }
    };

    /**
     * NoChange means no request is pending. Hidden and Shown are requests waiting for
     * setSoftKeyboardState.
     */
    private static enum KeyboardState {
        NoChange, Hidden, Shown
    }
    /**
     * Holds one pending request: the target editor, the requested state, and the window token to
     * use.
     */
    private static class KeyboardStateHolder {
        CustomEditText editView;
        KeyboardState keyboardState;
        IBinder binder;
        KeyboardStateHolder() {
            keyboardState = KeyboardState.NoChange;
        }
    }
    /**
     * Static, so all text boxes share one pending request and the last writer wins. Every access
     * locks on this object.
     */
    private static KeyboardStateHolder keyboardStateHolder = new KeyboardStateHolder();
    /**
     * True whenever a Hidden or Shown request has been recorded and not yet applied.
     */
    public static boolean isPendingKeyboardState()
    {
        synchronized (keyboardStateHolder) {
            return (!(keyboardStateHolder.keyboardState == KeyboardState.NoChange));
        }
    }
    /**
     * Applies the pending request under the lock and then always resets the holder to NoChange
     * with no editor or token. A request whose editor is null is dropped.
     */
    public static void setSoftKeyboardState()
    {
        synchronized (keyboardStateHolder) {
            InputMethodManager imm;
            CustomEditText editView     = keyboardStateHolder.editView;
            KeyboardState stateValue = keyboardStateHolder.keyboardState;
            IBinder binder = keyboardStateHolder.binder;
            switch (stateValue) {
                case Hidden:
                    if (editView != null) {
                        imm = (InputMethodManager) editView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(binder, 0);
                    }
                    break;
                case Shown:
                    if (editView != null) {
                        imm = (InputMethodManager) editView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                        if (!editView.hasFocus()) {
                            editView.requestFocus();
                        }

                        // With an auto-scroll parent, the forced toggle is used only while the
                        // keyboard is closed, because toggling an open keyboard would close it.
                        if (PlayerApp.isKeyboardAutoScroll) {
                            if (editView.component.scrollViewParent != null) {
                                if (!editView.component._activity.isKeyboardVisible()) {
                                    imm.toggleSoftInputFromWindow(binder, InputMethodManager.SHOW_FORCED, 0);
                                }
                            }
                            else {
                                // Hiding first means the forced toggle that follows always opens
                                // the keyboard.
                                imm.hideSoftInputFromWindow(binder, 0);
                                imm.toggleSoftInputFromWindow(binder, InputMethodManager.SHOW_FORCED, 0);
                            }
                        }
                        else {
                            imm.hideSoftInputFromWindow(binder, 0);
                            imm.toggleSoftInputFromWindow(binder, InputMethodManager.SHOW_FORCED, 0);
                        }
                    }
                    break;
                default:
                    break;
            }
            keyboardStateHolder.editView = null;
            keyboardStateHolder.binder = null;
            keyboardStateHolder.keyboardState = KeyboardState.NoChange;
        }
    }
    
    /**
     * Called through the listener that show registers on the scroll parent, so the field is
     * brought into view once the keyboard is up.
     */
    @Override
    public void keyboardShown(Rect visibleScreenRect) {
        autoScroll();
    }

    @Override
    public void keyboardHidden() { }
    /**
     * Scrolls the parent the least amount that keeps the editor, widened by the scroll padding,
     * inside the parent's visible height. If the region cannot fit, it scrolls only enough to keep
     * the first text line visible.
     */
    private void autoScroll()
    {
        boolean badConfig = (scrollViewParent == null);
        boolean isKeyboardOpen = _activity.isKeyboardVisible();
        if (worthScrolling(badConfig, isKeyboardOpen)) {
            int[] editLoc = new int[2];
            int[] scrollViewLoc = new int[2];
            _editor.getLocationInWindow(editLoc);
            scrollViewParent.getLocationInWindow(scrollViewLoc);
            int scrollViewBottom = scrollViewLoc[1] + scrollViewParent.getHeight();
            int editHeight = _editor.getHeight();
            // Region to keep visible: its top is the editor top plus _scroll_y, and its height is
            // the larger of the editor height and _scroll_h.
            int y = editLoc[1]+_scroll_y;
            int h = Math.max(editHeight,_scroll_h);
            int restrictedY2 = editLoc[1] + _activity.getFontHeight((int)_editor.getTextSize(), 0, 0);
            int unrestrictedY2 = y + h;
            // smallest scroll that still keeps the first text line visible
            int minVScroll = 0;
            // For example, with the scroll view at 100 and a height of 400 its bottom is 500. An
            // editor at 490 with a font height of 30 gives restrictedY2 520, so minVScroll is 20.
            if (restrictedY2 > scrollViewBottom) { minVScroll = restrictedY2 - scrollViewBottom; }
            int vScroll = 0;
            if (unrestrictedY2 > scrollViewBottom) {
                vScroll = unrestrictedY2 - scrollViewBottom;
                // With the editor at 450 and a height of 60, the region ends at 510, so vScroll is
                // 10, and 450 − 10 stays below the top at 100. With a top of 150 and a height of
                // 500, the region ends at 650 and vScroll 150 would lift the top to 0, so it falls
                // back to minVScroll.
                if (y - vScroll < scrollViewLoc[1]) {
                    vScroll = minVScroll;
                }
            } else if (y < scrollViewLoc[1]) {
                vScroll = y - scrollViewLoc[1];
                if (unrestrictedY2 + vScroll > scrollViewBottom) {
                    vScroll = minVScroll;
                }
            }
            if (vScroll != 0) {
                scrollViewParent.setVerticalScrollPosition(scrollViewParent.getVerticalScrollPosition()+vScroll,true);
            }
        }
    }
    
    /**
     * Scrolls only when auto-scroll is on, a scroll parent exists, the keyboard is open, and this
     * text box's editor holds the global focus.
     */
    private boolean worthScrolling(boolean badConfig, boolean isKeyboardOpen)
    {
        return autoScroll && !badConfig && isKeyboardOpen && (PlayerApp.currentFocusedEditView == _editor);
    }
}
