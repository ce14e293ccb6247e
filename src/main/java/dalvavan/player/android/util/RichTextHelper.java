/*
 * Measures the on-screen width of HTML-formatted text by splitting its characters into style
 * groups and measuring each group with a matching typeface style. computeStyledBitSets parses the
 * markup into per-character bitsets for bold, italic, underline and plain, held in instance fields
 * that the other methods read. getRichTextWidth then pulls five groups out of those sets, measures
 * each in a hidden CustomTextView and adds the widths. The combination pass clears the bits it
 * consumes, so the non-combination groups are taken first and the sets are rebuilt for each
 * string. Two static helpers strip the tags from a string and read its style bits.
 */
package dalvavan.player.android.util;

import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import java.util.BitSet;

import dalvavan.player.LabelElement;
import dalvavan.player.android.CustomTextView;
import dalvavan.player.android.PlayerApp;
import dalvavan.player.android.UieLayout;

public class RichTextHelper {

	/**
	 * Each bit stands for one character of the tag-stripped text. A set stays null when the text
	 * has no span of that kind, and plainSet marks characters that are neither bold nor italic.
	 */
	BitSet underlineSet = null;
	BitSet boldSet      = null;
	BitSet italicSet    = null;
	BitSet plainSet     = null;
	PlayerApp appContext = null;
	
	public RichTextHelper(PlayerApp context){
		appContext = context;
	}
	
	/**
	 * Each group is taken from one set minus another; the combination groups below take the
	 * characters found in both sets.
	 */
	private static enum STYLE_NON_COMBI {
		BOLD,
		ITALIC,
		PLAIN
	}
	
	private static enum STYLE_COMBI {
		BOLD_ITALIC,
		PLAIN_UNDRLINE
	}
	
	/**
	 * Sums five measurements of the same text: plain not underlined, bold not italic, italic not
	 * bold, bold and italic, and plain underlined. For "<b>ab</b>cd" the plain group is "cd", the
	 * bold group is "ab" and the rest are empty, so the result is the width of "cd" in the given
	 * style plus that of "ab" with BOLD added. Null or empty input, or markup with no visible
	 * text, gives 0.
	 */
	public synchronized int getRichTextWidth(String string, int size, int style, int face) {
		int width = 0;
		StringBuilder bldr = null;
		if(string != null && string.length() != 0){
			String stringFromHtml = android.text.Html.fromHtml(string).toString();
			if(stringFromHtml.length() != 0){
				computeStyledBitSets(string);
				bldr = new StringBuilder();
				getNonCombinationStyleText(STYLE_NON_COMBI.PLAIN, stringFromHtml, 0, bldr);
				
				width += calculateWidth(bldr.toString(), size, style, face);
				
				bldr.delete(0, bldr.length());
				getNonCombinationStyleText(STYLE_NON_COMBI.BOLD, stringFromHtml, 0, bldr);
				
				width += calculateWidth(bldr.toString(), size, style|android.graphics.Typeface.BOLD, face);
				
				bldr.delete(0, bldr.length());
				getNonCombinationStyleText(STYLE_NON_COMBI.ITALIC, stringFromHtml, 0, bldr);
				
				width += calculateWidth(bldr.toString(), size, style|android.graphics.Typeface.ITALIC, face);
				
				bldr.delete(0, bldr.length());
				// The combination groups come last because they clear the bits they take from the
				// shared sets.
				getCombinationStyleText(STYLE_COMBI.BOLD_ITALIC, stringFromHtml, 0, bldr);
			
				width += calculateWidth(bldr.toString(), size, style|android.graphics.Typeface.BOLD|android.graphics.Typeface.ITALIC, face);
				
				bldr.delete(0, bldr.length());
				getCombinationStyleText(STYLE_COMBI.PLAIN_UNDRLINE, stringFromHtml, 0, bldr);
				
				// 4 is the underline style bit
				int measuredWidth = width + calculateWidth(bldr.toString(), size, style|4, face);
				width = measuredWidth;
			}
		}
		return width;
	}
	
	private synchronized void computeStyledBitSets(String string){
		String stringFromHtml = android.text.Html.fromHtml(string).toString(); 
        Spanned span = android.text.Html.fromHtml(string);
        // Cleared first so that sets from the previous string do not leak into this one.
        plainSet = null; boldSet = null; italicSet = null; underlineSet = null;
        if(plainSet == null){
        	// Every character starts as plain, and setSpanBits removes the bold and italic ones.
        	plainSet = new BitSet(stringFromHtml.length());
        	plainSet.set(0, stringFromHtml.length());
    	}
        
        StyleSpan[] ary = span.getSpans(0,span.length(),StyleSpan.class);
        int start;
		int end;
		
        for(StyleSpan spanS : ary){
        	int spanStyle = spanS.getStyle();
        	if(spanStyle == android.graphics.Typeface.BOLD){
        		// Created on the first span of that style; the constructor size is only a
        		// capacity, so the set starts empty.
        		if(boldSet == null){
        			boldSet = new BitSet(stringFromHtml.length());
            		boldSet.clear();
            	}
        	}else if(spanStyle == android.graphics.Typeface.ITALIC){
        		if(italicSet == null){
        			italicSet = new BitSet(stringFromHtml.length());
            		italicSet.clear();
            	}
        	}else if(spanStyle == 4){
        		if(underlineSet == null){
        			underlineSet = new BitSet(stringFromHtml.length());
            		underlineSet.clear();
            	}
        	}
        	start = span.getSpanStart(spanS);
    		end = span.getSpanEnd(spanS);
    		// A span with any other style value, such as bold and italic together, sets no style
    		// bit but still removes its characters from plainSet.
    		setSpanBits(start, end, spanStyle);
        }
        
        // Html.fromHtml turns <u> into an UnderlineSpan rather than a StyleSpan, so underlines get
        // their own pass; underlined characters keep their plain bits.
        UnderlineSpan[] uderlnary = span.getSpans(0,span.length(),UnderlineSpan.class);
        for(UnderlineSpan uderlnSpan : uderlnary){
        	if(plainSet == null){
            	plainSet = new BitSet(stringFromHtml.length());
            	plainSet.set(0, stringFromHtml.length());
        	}
        	
        	if(underlineSet == null){
        		underlineSet = new BitSet(stringFromHtml.length());
        		underlineSet.clear();
        	}
        		
        	start = span.getSpanStart(uderlnSpan);
    		end = span.getSpanEnd(uderlnSpan);
        	setSpanBits(start, end, 4);
        }
	}
	
	//function to calculate the width of the string 
	private int calculateWidth(String string, int size, int style, int face){
		// A new view is built on every call, given the text and the font, and measured; ret stays
		// 0, so the measured width is what comes back.
		int ret = 0;
		CustomTextView theView = new CustomTextView(appContext);
		LabelElement.processAndSetCustomTextView(theView, appContext, string, style);
		LabelElement.setCustomTextViewFont(theView, appContext, size, style, face);
		theView.setMinimumWidth(ret);
        theView.setLayoutParams(new UieLayout.LayoutParams(UieLayout.LayoutParams.WRAP_CONTENT, UieLayout.LayoutParams.WRAP_CONTENT));
        theView.setVisibility(View.INVISIBLE);
        // Zero for both specs means UNSPECIFIED, so the view reports the width the text needs
        // without wrapping.
        theView.measure(0, 0);
        
        Double val = new Double(Math.ceil(ret));
        return theView.getMeasuredWidth() + val.intValue();
	}
	
	private void getCombinationStyleText(STYLE_COMBI combiType, String fromHtmlString, int start, StringBuilder bldr){
		switch(combiType){
			case BOLD_ITALIC:
				computeCombinationStyledText(boldSet, italicSet, fromHtmlString, start, bldr);
			break;
			
			case PLAIN_UNDRLINE:
				computeCombinationStyledText(plainSet, underlineSet, fromHtmlString, start, bldr);
			break;
		}
	}
	
	private synchronized void getNonCombinationStyleText(STYLE_NON_COMBI combiType, String fromHtmlString, int start, StringBuilder bldr){
		switch(combiType){
			case BOLD:
				computeNonCombinationStyledText(boldSet, italicSet, fromHtmlString, start, bldr);
			break;
			
			case ITALIC:
				computeNonCombinationStyledText(italicSet, boldSet, fromHtmlString, start, bldr);
			break;
			
			case PLAIN:
				computeNonCombinationStyledText(plainSet, underlineSet, fromHtmlString, start, bldr);
			break;
		}
	}
	
	/**
	 * Walks the runs of set1 from start, appends each character that is also in set2, clears it in
	 * both sets, and then recurses from the end of the run. For "abcd" with set1 {0,1,2} and set2
	 * {1,2,3}, the run is 0 to 3, "bc" is appended and bits 1 and 2 are cleared; the next call
	 * finds the sets disjoint and stops.
	 */
	private synchronized void computeCombinationStyledText(BitSet set1, BitSet set2, String stringFromHtml, int start, StringBuilder bldr){
		
		//validity check - first function call for a string is called from different methods 
		if( (set1 == null || set2 == null) || !set1.intersects(set2)){
			return;
		}
		else{
			int setBitIndex = set1.nextSetBit(start);
			int clearBitIndex = 0;
		
			if(setBitIndex >= start)
				start = setBitIndex;
			
			clearBitIndex = set1.nextClearBit(start);
			
			// validity checks
			if(setBitIndex < 0 || clearBitIndex > stringFromHtml.length() || clearBitIndex < 0)
				return;

			for(int i = start; i < clearBitIndex; i++){
				if(set2.get(i)){
					bldr.append(stringFromHtml.charAt(i));
					set1.clear(i);
					set2.clear(i);
				}
			}
			computeCombinationStyledText(set1, set2, stringFromHtml, clearBitIndex, bldr);
		}
	}
	
	/**
	 * Appends, run by run, the characters of set1 that are not in set2, without clearing any bits,
	 * and recurses from the end of each run until nextSetBit finds none. For "abcd" with plainSet
	 * {2,3} and no underline set, the run is 2 to 4, "cd" is appended, and the next call gets -1
	 * and stops.
	 */
	private synchronized void computeNonCombinationStyledText(BitSet set1, BitSet set2, String stringFromHtml, int start, StringBuilder bldr){
		//validity check - first function call for a string is called from different methods
		if(set1 == null)
			return;
		
		int setBitIndex = set1.nextSetBit(start);
		int clearBitIndex = 0;
		
		if(setBitIndex > start){
			start = setBitIndex;
		}
		clearBitIndex = set1.nextClearBit(start);
		
		//validity checks
		if(setBitIndex < 0 || clearBitIndex > stringFromHtml.length() || clearBitIndex < 0){
			if(setBitIndex < 0 || (clearBitIndex != stringFromHtml.length()))
				return;
			else{
				bldr.append(stringFromHtml.subSequence(start, clearBitIndex));
				return;
			}	
		}
		
		// When the sets do not overlap, the whole run is copied at once.
		if((set2 == null) || !set1.intersects(set2)){
			bldr.append(stringFromHtml.subSequence(start, clearBitIndex));
		}else{
			for(int i = start; i < clearBitIndex; i++){
				if(!set2.get(i)){
					bldr.append(stringFromHtml.charAt(i));
				}
			}
		}	
		computeNonCombinationStyledText(set1, set2, stringFromHtml, clearBitIndex, bldr);
	}
	
	/**
	 * Marks characters start to end-1 in the set for the style, so the caller must create that set
	 * first. Any style other than underline also takes the characters out of plainSet.
	 */
	private synchronized void setSpanBits(int start, int end, int spanStyle){
		for(int i = start; i < end; i++){
			if(spanStyle == android.graphics.Typeface.BOLD){
        		boldSet.set(i);
        	}
			else if(spanStyle == android.graphics.Typeface.ITALIC){
				italicSet.set(i);
			}
        	else if(spanStyle == 4){
				underlineSet.set(i);
        	}
			if(spanStyle != 4)
				plainSet.clear(i);
		}
	}
	
	/****
	 * Text label, hint and button title 
	 * those property values which may contain formatted text will be given out 
	 * formatting tags clear and returned by calling this function.
	 *
	 * this function takes label, hint and button title
	 * property value strings and return stripped out properties
	 * removing formatting tags like
	 * <p></p>
	 * <b></b>
	 * <i></i>
	 * <u></u>
	 * 
	 * @param htmlString
	 * @return 
	 */
	public static String getStringFromHtml(String htmlString){
		// Null or empty input is returned unchanged.
		if(htmlString != null && htmlString.length() != 0){
			return android.text.Html.fromHtml(htmlString).toString();
		}
		return htmlString;
	}
	
	/*****
	 * Text label, hint and button title 
	 * those property values which may contain formatted text
	 * will decide the style of the property
	 * 
	 * returns the combined bold, italic and underline (4) style bits
	 * found in the formatted text
	 * @param htmlString
	 * @return
	 */
	public static int getStringStyle(String htmlString){
		// ORs together the style value of every StyleSpan and adds 4 when any underline is
		// present. For "<b>x</b><u>y</u>" that is BOLD (1) OR 4, giving 5.
		int style = 0; 
		String stringFromHtml = getStringFromHtml(htmlString);
		
		if(stringFromHtml != null && stringFromHtml.length() > 0){
			Spanned spanString = android.text.Html.fromHtml(htmlString);
			StyleSpan[] styleSpans = spanString.getSpans(0, htmlString.length(), StyleSpan.class);
			for(StyleSpan span : styleSpans) {
				style |= span.getStyle();
			}
			UnderlineSpan[] underlineSpans = spanString.getSpans(0, htmlString.length(), UnderlineSpan.class);
			if(underlineSpans.length > 0)
				style |= 4;
		}
		return style;
	}
}
