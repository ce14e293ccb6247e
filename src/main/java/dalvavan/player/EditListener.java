package dalvavan.player;

/**
 * An editable element: it gives the editor its label, geometry and current text, and takes the
 * committed text back into its string variable.
 */
public interface EditListener {

	/**
	 * The editor title, or the function key label.
	 */
	public char[] getEditLabel();

	public char[] getEditVariableValue(Player player, Application containingApp);

	public void setEditVariableStringValue(Player player, Application containingApp, char[] newValue);

	public int getEditX();

	public int getEditY();

	public int getEditWidth();

	public int getEditHeight();
}
