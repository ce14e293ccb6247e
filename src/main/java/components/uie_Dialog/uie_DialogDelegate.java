/*
 * Builds and drives the AlertDialog behind uie_Dialog. Every dialog operation is posted to the UI
 * thread through activity.runOnUiThread inside a block synchronized on the activity, so
 * setActivity must come first. The showing flag records whether the component is visible: a new
 * dialog is shown at once only if it is set, and updateDialog makes an existing dialog match it.
 * dialogStyle and textfieldLength are read when createDialog's runnable runs, and any non-default
 * style adds a text field whose content getText returns. Button presses, cancellation and text
 * field actions go back to the script through Services.fireEvent.
 */
package components.uie_Dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvavan.player.component.Services;

import dalvavan.player.android.PlayerApp;

public class uie_DialogDelegate {
	/**
	 * Written on the caller's thread and read later on the UI thread by the posted runnables.
	 */
	private boolean showing;
	private AlertDialog dialog;
	private PlayerApp activity;
	private int dialogStyle;
	private int textfieldLength;
	/**
	 * Kept from the last non-default build. A later DEFAULT build does not reassign it, so getText
	 * can still return that field's text.
	 */
	private CustomEditText textfield;
	/**
	 * Used by the text field's back-key handling. createDialog's listeners use its own services
	 * parameter instead.
	 */
	private Services services;

	public uie_DialogDelegate() {
		showing = false;
		dialogStyle = uie_Dialog.DIALOG_STYLE_DEFAULT;
		textfieldLength = uie_Dialog.DEFAULT_MAX_LENGTH;
	}

	public void createDialog(final Services services, final String title, final String message,
			final String leftButton, final String rightButton) {
		// The lock covers only posting the runnable. The runnable itself runs later on the UI
		// thread without the lock.
		synchronized (activity) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Keeps at most one dialog: any earlier dialog is dismissed and dropped before
					// the new one is built.
					if (dialog != null) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						dialog = null;
					}

					// ダイアログの作成
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

					// ダイアログのタイトルを設定します
					dialogBuilder.setTitle(title);

					// ダイアログのメッセージを設定します
					dialogBuilder.setMessage(message);

					if (dialogStyle != uie_Dialog.DIALOG_STYLE_DEFAULT) {
						// テキストフィールドの作成
						textfield = new CustomEditText(activity);
						textfield.setOnEditorActionListener(new TextView.OnEditorActionListener() {
							@Override
							public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
								boolean handled = false;
								// IME_NULL covers an enter key and IME_ACTION_DONE covers the
								// keyboard's done action. Both hide the keyboard and send
								// ON_TEXT_ENTRY 1. Other actions return false so normal handling
								// continues.
								if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
									textfield.clearFocus();
									InputMethodManager imm = (InputMethodManager) activity
											.getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(textfield.getWindowToken(), 0);
									services.fireEvent(uie_Dialog.INTERFACE_ID, uie_Dialog.Event.ON_TEXT_ENTRY.functionIndex(),
											new Object[] { 1 });
									handled = true;
								}
								return handled;
							}
						});
						if (dialogStyle == uie_Dialog.DIALOG_STYLE_SECURE) {
							textfield.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						} else {
							textfield.setInputType(InputType.TYPE_CLASS_TEXT);
						}
						// The limit is taken at build time. For example, after SET_MAXIMUM_SIZE 10
						// the new field accepts at most 10 characters, while an already built
						// field keeps its old limit.
						textfield.setLengthFilter(textfieldLength);

						// レイアウトの設定
						LinearLayout layout = new LinearLayout(activity);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT);
						textfield.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));
						layout.addView(textfield);
						layout.setLayoutParams(lp);
						layout.setFocusable(true);
						layout.setFocusableInTouchMode(true);

						// ダイアログにレイアウトを設定します
						dialogBuilder.setView(layout);
					}

					// 左ボタン（OKボタン）のリスナー設定
					DialogInterface.OnClickListener leftListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// The payload is the label text itself, so two buttons with the same
							// label cannot be told apart.
							services.fireEvent(uie_Dialog.INTERFACE_ID, uie_Dialog.Event.POPUP_BUTTON.functionIndex(),
									new Object[] { leftButton });
						}
					};

					// 右ボタン（キャンセルボタン）のリスナー設定
					DialogInterface.OnClickListener rightListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							services.fireEvent(uie_Dialog.INTERFACE_ID, uie_Dialog.Event.POPUP_BUTTON.functionIndex(),
									new Object[] { rightButton });
						}
					};

					// ダイアログに両方のボタンが設定されている場合、左ボタンは「肯定ボタン」に、右ボタンは「否定ボタン」に
					// ボタンのテキストが空文字列の場合はボタン自体を表示しない
					if (leftButton.length() != 0) {
						dialogBuilder.setPositiveButton(leftButton, leftListener);
					}
					if (rightButton.length() != 0) {
						dialogBuilder.setNegativeButton(rightButton, rightListener);
					}

					// キャンセル時のリスナー設定
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							// Runs only if the dialog is cancelled, which the non-cancelable
							// setting below stops the back key and outside touches from doing.
							services.fireEvent(uie_Dialog.INTERFACE_ID, uie_Dialog.Event.POPUP_BUTTON.functionIndex(),
									new Object[] { "#Dismiss" });
						}
					};
					dialogBuilder.setOnCancelListener(cancelListener);

					// ダイアログを作成
					dialog = dialogBuilder.create();

					// The dialog closes only through a button, through hideDialog, or by being
					// replaced in createDialog.
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);

					if (dialogStyle != uie_Dialog.DIALOG_STYLE_DEFAULT) {
						// ソフトキーボードを表示する設定
						dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

						// フォーカスをテキストフィールドに
						textfield.requestFocus();
					}

					// show関数で表示されていたら、表示
					if (showing) {
						// If the component is still hidden, the dialog waits until showDialog
						// shows it through updateDialog.
						dialog.show();
					}
				}
			});
		}
	}

	/**
	 * サービスの設定を行います.
	 * @param services
	 */
	public void setServices(Services services) {
		this.services = services;
	}

	/**
	 * show時にダイアログの可視状態を変更し、ダイアログを更新するようにしています.
	 */
	public void showDialog() {
		// The flag is set before posting, so the runnable sees the new value.
		this.showing = true;
		updateDialog();
	}

	/**
	 * hide時にダイアログの可視状態を変更し、ダイアログを更新するようにしています.
	 */
	public void hideDialog() {
		this.showing = false;
		updateDialog();
	}

	/**
	 * UIスレッドでダイアログの表示状態を更新するようにしています.
	 */
	private void updateDialog() {
		synchronized (activity) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// すでにダイアログが作成されているなら処理します
					if (dialog != null) {
						// ダイアログが表示されるように
						if (showing) {
							// The isShowing checks make repeated show or hide calls do nothing.
							if (!dialog.isShowing()) {
								dialog.show();
							}

						}
						// ダイアログが非表示になるように
						else {
							if (dialog.isShowing()) {
								dialog.dismiss();
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Replaces the reference without dismissing the previous dialog.
	 */
	public void setDialog(AlertDialog dialog) {
		this.dialog = dialog;
	}

	public AlertDialog getDialog() {
		return this.dialog;
	}

	/**
	 * @return the activity
	 */
	public PlayerApp getActivity() {
		return activity;
	}

	/**
	 * @param activity
	 *            the activity to set
	 */
	public void setActivity(PlayerApp activity) {
		this.activity = activity;
	}

	/**
	 * For example, 5 becomes DEFAULT (0), so the next dialog has no text field.
	 */
	public void setDialogStyle(int dialogStyle) {
		switch (dialogStyle) {
		case uie_Dialog.DIALOG_STYLE_DEFAULT:
		case uie_Dialog.DIALOG_STYLE_SECURE:
		case uie_Dialog.DIALOG_STYLE_PLAIN:
			this.dialogStyle = dialogStyle;
			break;
		default:
			this.dialogStyle = uie_Dialog.DIALOG_STYLE_DEFAULT;
			break;
		}
	}

	public void setLength(int maxLen) {
		this.textfieldLength = maxLen;
	}

	public int getLength() {
		return this.textfieldLength;
	}

	public String getText() {
		// Reads the field's current text on the calling thread.
		return (textfield != null) ? textfield.getText().toString() : "";
	}

	/**
	 * Code 0 hides the soft keyboard and clears the field's focus. Each step is skipped if its
	 * object does not exist, and other codes are ignored.
	 */
	public void onEvent(short event) {
		switch (event) {
		case 0:
			if (dialog != null) {
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
			if (textfield != null) {
				textfield.clearFocus();
			}
			break;
		default:
			break;
		}

	}

	/**
	 * 最後に設定した文字数制限のみを有効にするCustomEditTextクラス.
	 * */
	private class CustomEditText extends dalvavan.player.android.CustomEditText {

		/**
		 * Remembers the filter this class added, so setLengthFilter can swap it without touching
		 * other filters.
		 */
		private InputFilter lengthFilter = null;

		/**
		 * コンストラクタ
		 * @param context
		 */
		public CustomEditText(Context context) {
			super(context);
		}

		  @Override
		  public boolean dispatchKeyEventPreIme(KeyEvent event) {
		    // Only the key-up of one press fires ON_TEXT_ENTRY with 0. The key is still passed
		    // on.
		    if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP ) {
		    	this.clearFocus();
				services.fireEvent(uie_Dialog.INTERFACE_ID, uie_Dialog.Event.ON_TEXT_ENTRY.functionIndex(), new Object[] { 0 });
		    }
		    // The key is still passed to the superclass, so the back key keeps its normal effect.
		    return super.dispatchKeyEventPreIme(event);
		  }

		  /**
		   * キーボード入力の際に文字列長さ設定する関数.
		   * 
		   * @param length
		   */
		  public void setLengthFilter(int length){
			  //最後に設定したフィルターのみ有効化する
			  if(this.lengthFilter != null ){
				  // Removes the old filter by reference, leaving any other filters in place.
				  this.removeFilter(this.lengthFilter);
			  }
			  this.lengthFilter =new InputFilter.LengthFilter(length);
			  this.addFilter(this.lengthFilter);
		  }

		  /**
		   * EditTextに対してフィルターを追加します.
		   * 既存のフィルターを壊さずに追加するためにこのような実装としている
		   */
		  private void addFilter(InputFilter addInputFilter) {
			  // Appends after the existing filters. For example, [A] plus L becomes [A, L].
			  InputFilter cInputFilter[] = this.getFilters(); 
			  if (cInputFilter == null) {					//制限機能を一つもついていないのなら、生成
				  cInputFilter = new InputFilter[0];
			  }

			  //一つ分大きい配列を生成
			  InputFilter[] newFilters = new InputFilter[cInputFilter.length + 1];
			  //元あった制限機能を新しい配列にコピー
			  System.arraycopy(cInputFilter, 0, newFilters, 0, cInputFilter.length);
			  newFilters[newFilters.length -1] = addInputFilter;
			  this.setFilters(newFilters);
		  }

		  /**
		   * EditTextからフィルターを一つ削除します.
			* 上記のaddFilterの逆の動作を行うためにこのような実装としている
		   * */
		  private void removeFilter(InputFilter removeFilter) {
			  InputFilter cInputFilter[] = this.getFilters();
			  if ( cInputFilter == null || cInputFilter.length <= 0 ) {
				  return;
			  }

			  // Finds the first filter with the same reference. For example, removing L from [A,
			  // L, B] gives [A, B], and a filter that is not found leaves the array unchanged.
			  int fIndex = -1;
			  for(int i=0;i < cInputFilter.length;i++){				  
				  if(cInputFilter[i] == removeFilter){
					  fIndex = i;
					  break;
				  }
			  }

			  if ( fIndex >= 0 ) {
				  InputFilter newFilters[] = new InputFilter[cInputFilter.length - 1];
				  int c = 0;

				  for(int i=0;i < cInputFilter.length;i++){
					  if(i != fIndex){
						  newFilters[c] = cInputFilter[i];
						  c++;
					  }
				  }

				  this.setFilters(newFilters);
			  }
		  }
	}
}
