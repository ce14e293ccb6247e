package dalvavan.player.generic;

import android.view.View;

/**
 * The ViewElement interface allows for the handling of interactions between the
 * player and the associated view elements.
 * @see android.view.View
 */
public interface ViewElement {
	
	/*
	 * Getters
	 */
	
	/**
	 * Returns the identifier for the viewer.
	 * @return the identifier for the viewer.
	 */
	int getId();
	
    /**
     * Getters return ints; vertical values come before horizontal ones in each pair.
     */
    int getStyle();
    int getZoomPercent();
    int getMinZoomPercent();
    int getMaxZoomPercent();
    int getViewX();
    int getViewY();
    int getViewWidth();
    int getViewHeight();
    int getVerticalScrollPosition();
    int getHorizontalScrollPosition();
    int getVerticalContentSize();
    int getHorizontalContentSize();
    int getPageSize();
    int getPageNumber();
	
    /*
     * Setters
     */
    
    
    /** 
     * Sets the parent view for this View.
     * 
     * @param view the parent view for this View.
     */
	void setParentView(final View view);
	
    /**
     * Takes no fade flag; changeStyle below adds one.
     */
    void setStyle(final int style);
    /**
     * Zoom can be applied immediately or not; min and max have separate setters.
     */
    void setZoomPercent(final int zoompercent, final boolean immediate);
    void setMinZoomPercent(final int minZoomPercent);
    void setMaxZoomPercent(final int maxZoomPercent);
    /**
     * Vertical position comes first, then horizontal, with one shared immediate flag.
     */
    void setScrollPosition(final int verticalScrollPosition, final int horizontalScrollPosition, final boolean immediate);
    /**
     * Single-axis scroll setters take their own immediate flag.
     */
    void setVerticalScrollPosition(int viewY, boolean immediate);
    void setHorizontalScrollPosition(int viewX, boolean immediate);
    /**
     * Content sizes are set per axis: height for vertical, width for horizontal.
     */
    void setVerticalContentSize(int height);
    void setHorizontalContentSize(int width);
    void setPageSize(int pagesize);
    /**
     * Page number takes an immediate flag; page size does not.
     */
    void setPageNumber(int pagenumber, boolean immediate);
    
    /*
     * Listeners
     */

    /** 
     * Adds an ViewObserver for ViewEvent messages.
     * 
     * @param viewobserver the ViewObserver to add for receiving ViewEvent messages.
     */
	void addViewObserver(final ViewObserver viewobserver);

	/** 
     * Removes an ViewObserver for ViewEvent messages.
     * 
     * @param viewobserver the ViewObserver to remove from receiving ViewEvent messages.
     */
	void removeViewObserver(final ViewObserver viewobserver);

	/** 
	 * Sets the string property value for the specified property.
	 * 
	 * @param property the property that we want to set the value for.
	 * @param value the new value for the specified property.
	 */
	void setStringProperty(final String property, final String value);

	/** 
	 * Sets the integer property value for the specified property.
	 * 
	 * @param property the property that we want to set the value for.
	 * @param value the new value for the specified property.
	 */
	void setIntProperty(final String property, final int value);

	/** 
	 * Returns the string property value for the specified property.
	 * 
	 * @param property the property that we want to get the value for.
	 * @param defaultValue the value for the specified property if the property has no value.
	 * @return the string property value for the specified property; or the default value if the property has no value.
	 */  
	String getStringProperty(final String property, final String defaultValue);

	/** 
	 * Returns the integer property value for the specified property.
	 * 
	 * @param property the property that we want to get the value for.
	 * @param defaultInt the value for the specified property if the property has no value.
	 * @return the integer property value for the specified property; or the default value if the property has no value.
	 */  
	int getIntProperty(final String property, final int defaultInt);
	
	/** 
	 * Changes the style of the view element.
	 * @param style the new style.
	 * @param fade indicates whether the style change will fade from the current style to the new style or replace it immediately.
	 */
	void changeStyle(final int style, final boolean fade);
}
