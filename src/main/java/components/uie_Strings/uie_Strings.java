package components.uie_Strings;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is the Component Interface Demo uie_String Component.
 * The 'uie_String' functions have as input the string(s) on which the function applies
 * and return a new string as the function's result. This way this component is stateless
 * as all state information between the caller and this component is exchanged by passing the
 * function inputs and outputs.
 */
public class uie_Strings extends Component {

	// ID and Name of the interface that this Component Interface Demo
	// uie_Strings Component implements
	private static final int interfaceId = 0;
	private static final String interfaceName = "uie_IStrings";

	// Internal class used by uie_Strings to easly handle function parameter
	// types
	private class UJMLFunctionParams {
		/**
		 * Holds one call's arguments split by type. Each array keeps the caller's order within its
		 * type, so str[1] is the second string argument, wherever the integer sits.
		 */
		private String[] str = null;
		int[] num = null;
		private boolean success = false;

		private int strIndex = 0;
		private int numIndex = 0;

		/**
		 * The arrays are sized exactly to the template's counts, so each add call must happen at
		 * most that many times; one more overruns the array.
		 */
		UJMLFunctionParams(int strCount, int intCount) {
			str = new String[strCount];
			num = new int[intCount];
		}

		private void addString(String strVal) {
			str[strIndex++] = strVal;
		}

		private void addInt(int intVal) {
			num[numIndex++] = intVal;
		}
	}

	/**
	 * Creates a new object of the CIDC Component.
	 * <p>
	 * The implementation details are passed onto the <code>Component</code>
	 * class.
	 */
	public uie_Strings(Object uieplayerImplementationDetails) {
		super(uieplayerImplementationDetails);
	}

	/**
	 * Returns the ID of the interface for the given name of an interface. If
	 * the interface is not supported, -1 can be returend.
	 * 
	 * @param name
	 *            The name of the interface
	 * @return The ID value to be used to call the interface in
	 *         <code>Call</code>
	 */
	@Override
	public int getInterfaceId(String name) {
		// Only the exact name "uie_IStrings" resolves to interface 0; any other name gives -1.
		return interfaceName.compareTo(name) == 0 ? interfaceId : -1;
	}

	/**
	 * Implements the functionality of the <code>uie_IStrings</code>.
	 * 
	 * @param interfaceId
	 *            The ID of the interface to which the call is directed to
	 * @param functionIndex
	 *            The index of the function to be called
	 * @param CallContext
	 */
	@Override
	public void call(int interfaceId, int functionIndex, CallContext callContext) {

		// These tokens are used as template for function parameter matching.
		// There always will only be one, two or three string parameters, and
		// if needed a single integer parameter. The integer paramter always is
		// the last one.
		char[] PARAM_STR = { 's' };
		// Templates list argument types in the order the caller passes them; 's' is a string and
		// 'i' an integer.
		char[] PARAM_STR_STR = { 's', 's' };
		char[] PARAM_STR_STR_INT = { 's', 's', 'i' };
		char[] PARAM_STR_STR_STR = { 's', 's', 's' };

		switch (functionIndex) {

		case 0: { // indexOf function
			UJMLFunctionParams fp = paramsFromCallContext(callContext,
					PARAM_STR_STR_INT);
			if (fp.success) {
				int res = fp.str[0].indexOf(fp.str[1], fp.num[0]);
				callContext.setReturnValue(new Integer(res));
			}
			break;
		}

		case 1: { // lastIndexOf function
			UJMLFunctionParams fp = paramsFromCallContext(callContext,
					PARAM_STR_STR_INT);
			if (fp.success) {

				String orig = fp.str[0];
				String find = fp.str[1];
				int startingOffset = fp.num[0];

				// An offset of -1 means search back from the last character. For example, "abcab"
				// with "ab" starts at 4 and returns 3.
				if (startingOffset == -1) {
					startingOffset = orig.length() - 1;
				}

				int res = orig.lastIndexOf(find, startingOffset);
				callContext.setReturnValue(new Integer(res));
			}
			break;
		}

		case 2: { // compareTo function
			UJMLFunctionParams fp = paramsFromCallContext(callContext,
					PARAM_STR_STR);
			if (fp.success) {
				int res = fp.str[0].compareTo(fp.str[1]);
				callContext.setReturnValue(new Integer(res));
			}
			break;
		}

		case 3: { // toUpperCase function
			UJMLFunctionParams fp = paramsFromCallContext(callContext, PARAM_STR);
			if (fp.success) {
				String res = fp.str[0].toUpperCase();
				callContext.setReturnValue(res);
			}
			break;
		}

		case 4: { // toLowerCase function
			UJMLFunctionParams fp = paramsFromCallContext(callContext, PARAM_STR);
			if (fp.success) {
				String res = fp.str[0].toLowerCase();
				callContext.setReturnValue(res);
			}
			break;
		}

		case 5: { // toChangeCase function
			UJMLFunctionParams fp = paramsFromCallContext(callContext, PARAM_STR);
			if (fp.success) {
				// Lowercase letters become uppercase and every other character goes through
				// toLowerCase, so "aB1" becomes "Ab1".
				char[] str = fp.str[0].toCharArray();
				int len = fp.str[0].length();
				StringBuffer res = new StringBuffer(len);
				for (int i = 0; i < len; i++) {
					if (Character.isLowerCase(str[i])) {
						res.append(Character.toUpperCase(str[i]));
					} else {
						res.append(Character.toLowerCase(str[i]));
					}
				}
				callContext.setReturnValue(res.toString());
			}
			break;
		}

		case 6: { // trim function
			UJMLFunctionParams fp = paramsFromCallContext(callContext, PARAM_STR);
			if (fp.success) {
				String res = fp.str[0].trim();
				callContext.setReturnValue(res);
			}
			break;
		}

		case 7: { // startsWith function
			UJMLFunctionParams fp = paramsFromCallContext(callContext,
					PARAM_STR_STR);
			if (fp.success) {
				boolean res = fp.str[0].startsWith(fp.str[1]);
				callContext.setReturnValue(new Boolean(res));
			}
			break;
		}

		case 8: { // endsWith function
			UJMLFunctionParams fp = paramsFromCallContext(callContext,
					PARAM_STR_STR);
			if (fp.success) {
				boolean res = fp.str[0].endsWith(fp.str[1]);
				callContext.setReturnValue(new Boolean(res));
			}
			break;
		}

		case 9: { // urldecode function
			UJMLFunctionParams fp = paramsFromCallContext(callContext, PARAM_STR); 
			if (fp.success) {
				String res = urldecode(fp.str[0]);
				callContext.setReturnValue(res);
			} 
			break;
		}
		
		case 10: { // controlMatch function
			UJMLFunctionParams fp = paramsFromCallContext(callContext, PARAM_STR_STR); 
			if (fp.success) {
				// matches() succeeds only if the pattern covers the whole first string, not just a
				// part of it. The pattern is compiled on every call.
				Pattern p = Pattern.compile(fp.str[1]);
				callContext.setReturnValue(p.matcher(fp.str[0]).matches());
			} 
			break;
		}		

		case 11: { // replaceFirst function
			UJMLFunctionParams fp = paramsFromCallContext(callContext, PARAM_STR_STR_STR); 
			if (fp.success) {
				Pattern p = Pattern.compile(fp.str[1]);
				Matcher m = p.matcher(fp.str[0]);
				// The replacement passes through escapeBackslashes, so its backslashes stay
				// literal while "$n" group references still work.
				String res = m.replaceFirst(escapeBackslashes(fp.str[2]));
				callContext.setReturnValue(res);
			}
			break;
		}		

		case 12: { // replaceAll function
			UJMLFunctionParams fp = paramsFromCallContext(callContext, PARAM_STR_STR_STR); 
			if (fp.success) {
				Pattern p = Pattern.compile(fp.str[1]);
				Matcher m = p.matcher(fp.str[0]);
				String res = m.replaceAll(escapeBackslashes(fp.str[2]));
				callContext.setReturnValue(res);
			}
			break;
		}		
		
		case 13: { // indexOfPattern function
			UJMLFunctionParams fp = paramsFromCallContext(callContext, PARAM_STR_STR_INT);
			if (fp.success) {
			
			Pattern p = Pattern.compile(fp.str[1]);
			Matcher m = p.matcher(fp.str[0]);
			// find(start) resets the matcher and searches from the given offset, which must lie
			// within 0 to the text length.
			boolean found = false;
			try {
				found = m.find(fp.num[0]);
			} catch (IndexOutOfBoundsException e) {
			}
			if (found) {
				callContext.setReturnValue(m.start());
			} else {
				callContext.setReturnValue(-1);
			}
			}
			break;
		}		

		case 14: { // lastIndexOfPattern function
			UJMLFunctionParams fp = paramsFromCallContext(callContext, PARAM_STR_STR_INT);
			if (fp.success) {

			Pattern p = Pattern.compile(fp.str[1]);
			Matcher m = p.matcher(fp.str[0]);

			boolean ret = false;
			try {
				// An offset outside the text counts as no match and gives -1.
				ret = m.find(fp.num[0]);
			} catch (IndexOutOfBoundsException e) {
			}

			if (ret) {
				// The result is the start of the last match found from the offset, e.g.
				// "abcabc" with "bc" from 0 gives 4.
				int last = m.start();
				while (m.find())
					last = m.start();
				callContext.setReturnValue(last);
			} else {
				callContext.setReturnValue(-1);
			}
			}
			break;
		}		
		
		default: { // Get there if the function index is unknown
			// No return value is set for an unknown index.
			callContext.signalUJMLException();
			break;
		}
		}
	}

	// Matches the parameters of an incoming UJML function call with the expected
	// UJML function parameters. In case of a match the parameters are converted
	// from their UIEP object representation into handy native Java types.
	private UJMLFunctionParams paramsFromCallContext(CallContext context, char[] expectedTypes) {

		// This array is passed to getParameters, and its elements are then read back as Integer or
		// String values.
		Object[] parameters = new Object[expectedTypes.length];
		int strCount = 0;
		int intCount = 0;

		int i;
		for (i = 0; i < expectedTypes.length; i++) {
			// A token other than 's' or 'i' leaves a null slot and is counted in neither array.
			if (expectedTypes[i] == 's') {
				parameters[i] = TYPE_STRING; strCount++;
			}
			if (expectedTypes[i] == 'i') {
				parameters[i] = TYPE_INTEGER; intCount++;
			}
		}

		UJMLFunctionParams ufp = new UJMLFunctionParams(strCount, intCount);

		// If getParameters fails, success stays false and callers set no return value.
		if (context.getParameters(parameters)) {
			ufp.success = true;
			for (i = 0; i < parameters.length; i++) {
				Object o = parameters[i];
				// The class must match exactly. Any other type clears success, but the remaining
				// arguments are still collected.
				if (o.getClass().equals(Integer.class)) {
					ufp.addInt(((Integer)o).intValue());
				} else if (o.getClass().equals(String.class)) {
					ufp.addString((String)o);
				} else {
					ufp.success = false;
				}
			}
		}
		return ufp;
	}
	
	/**
	 * Turns '+' into a space and runs of %xy into bytes decoded with the default charset, so
	 * "a+b%41" gives "a bA".
	 */
	private String urldecode(String str) {
		boolean needToChange = false;
		StringBuffer sb = new StringBuffer();
		int numChars = str.length();
		int i = 0;
		while (i < numChars) {
			char c = str.charAt(i);
			switch (c) {
			case '+':
				sb.append(' ');
				i++;
				needToChange = true;
				break;
			case '%':
				/*
				 * Starting with this instance of %, process all consecutive
				 * substrings of the form %xy. Each substring %xy will yield a
				 * byte. Convert all consecutive bytes obtained this way to
				 * whatever character(s) they represent in the default charset.
				 */

				byte[] bytes = new byte[(numChars - i) / 3];
				int pos = 0;

				// Each %xy needs two characters after the '%'. Consecutive escapes are gathered so
				// multi-byte characters decode together, and a non-hex pair makes parseInt throw
				// NumberFormatException.
				while (((i + 2) < numChars) && (c == '%')) {
					bytes[pos] = (byte) Integer.parseInt(str.substring(i + 1, i + 3), 16);
					pos++;
					i += 3;
					if (i < numChars)
						c = str.charAt(i);
				}

				// Only the pos bytes actually filled are decoded.
				sb.append(new String(bytes, 0, pos));

				// A trailing, incomplete byte encoding such as
				// "%x" is copied unchanged

				if ((i < numChars) && (c == '%')) {
					for (; i < numChars; i++) {
						sb.append(str.charAt(i));
					}

				}
				needToChange = true;
				break;
			default:
				sb.append(c);
				i++;
				break;
			}
		}
		
		// Input with no '+' or '%' is returned as the same instance.
		return (needToChange ? sb.toString() : str);
	}


	/**
	 * Doubles every backslash not followed by '$', so "a\b" becomes "a\\b" and yields a literal
	 * "a\b", while "\$" still escapes the dollar.
	 */
	private String escapeBackslashes(String str) {
		StringBuilder repl = new StringBuilder(str);

		int i = 0;
		while (true) {
			i = repl.indexOf("\\", i);
			if (i < 0) break;
			if (i+1 < repl.length() && repl.charAt(i+1) == '$') {
				// Skip the '$' so it is not examined again.
				i++;
			} else {
				repl.insert(i, '\\');
				// Step past the inserted backslash; the increment below then skips the original
				// one.
				i++;
			}
			i++;
		}
		return repl.toString();

	}
}
