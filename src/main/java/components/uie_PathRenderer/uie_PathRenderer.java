/*
 * Draws a path of points as a polyline or a filled band in the player's UI component model. A List
 * of [x, y] point lists sets the path. Integer calls set the width, style and colour. prepare then
 * derives shifted coordinate copies, a bounding box and a closed outline polygon from the current
 * path and width. paint uses the box to skip drawing outside the paint area. It draws the outline
 * polygon when the width exceeds 1 and plain line segments otherwise. setPath must have run before
 * prepare, because prepare iterates the path.
 */
package components.uie_PathRenderer;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;
import com.dalvavan.player.component.PaintContext;

import components.data.List;
import components.uie_PathFinder.PathPoint;

import java.util.ArrayList;

public class uie_PathRenderer extends Component {

	/**
	 * Interface name
	 */
	private static final String PATH_RENDERER_INTERFACE_NAME = "uie_PathRenderer";
	
	/**
	 * Local uIE Path Renderer Interface Identifier
	 */
	private static final int PATH_RENDERER_INTERFACE_ID = 0;

	/**
	 * Function to set the path width
	 */
	private static final int SET_WIDTH_FUNCTION = 0;
	
	/**
	 * Function to set the path style
	 */
	private static final int SET_STYLE_FUNCTION = 1;
	
	/**
	 * Function to set the path color
	 */
	private static final int SET_COLOR_FUNCTION = 2;
	
	/**
	 * Function to set the path data
	 */
	private static final int SET_PATH_FUNCTION = 3;
	
	/**
	 *  Points of the route path
	 */
	private ArrayList<PathPoint> path;
	
	/**
	 * One x list and one y list per unit of path width, filled by prepare; list k holds every path
	 * point shifted by (-k, +k).
	 */
	private ArrayList<ArrayList<Integer>> xpaths, ypaths;
	private int pathWidth = 1;
	private int pathStyle = 0;
	private int pathColor = 0x110000; //dark red
	
	/**
	 * Bounding box of the path, extended by pathWidth on the bottom-right side, which paint tests
	 * against the paint area.
	 */
	private PathPoint topLeftPoint, bottomRightPoint;
	/**
	 * Closed outline for wide paths: the path points in order, followed by their offset partners
	 * in reverse order, built by preparePolygon.
	 */
	private PathPoint[] gcdPath;
	
	public uie_PathRenderer(Object uieplayerImplementationDetails) {
		super(uieplayerImplementationDetails);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dalvavan.player.component.Component#getInterfaceId(java.lang.String)
	 */
	@Override
	public int getInterfaceId(String ifxName) {
		return PATH_RENDERER_INTERFACE_NAME.equals(ifxName)?PATH_RENDERER_INTERFACE_ID:-1;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.dalvavan.player.component.Component#call(int, int, com.dalvavan.player.component.CallContext)
	 */
	@Override
	public void call(int ifxId, int functionIndex, CallContext callContext) {
		switch(ifxId) {
		case PATH_RENDERER_INTERFACE_ID:
			processPathRendererFunctions(functionIndex, callContext);
		default:
			break; 
		}
	}
	
	@Override
	public void prepare() {
		// The top-left corner starts at 9999 so that the first point's coordinates replace it
		// through Math.min.
		topLeftPoint = new PathPoint(9999,9999);
		bottomRightPoint = new PathPoint();
		xpaths = new ArrayList<ArrayList<Integer>>(pathWidth);
		ypaths = new ArrayList<ArrayList<Integer>>(pathWidth);
		
		int shiftXValue = 0, shiftYValue = 0;
		int x, y;
		
		// Each pass copies the whole path with the current shift and adds the copy as one entry in
		// xpaths and ypaths.
		for(int pth=0; pth < pathWidth; ++pth) {
			ArrayList<Integer> tempx = new ArrayList<Integer>();
			ArrayList<Integer> tempy = new ArrayList<Integer>();
			
			for(PathPoint p : path) {
				x = (p.getX() + shiftXValue);
				y = (p.getY() + shiftYValue);
				tempx.add(new Integer(x));
				tempy.add(new Integer(y));
				
				//while we are iterating through these paths, let's find the topleft and bottom right
				//points for the entire path as well for this to store into the cache so that they can be rendered
				//dynamically for the appropriate graphics clip bounds
				topLeftPoint.setX(Math.min(topLeftPoint.getX(), p.getX()));
				topLeftPoint.setY(Math.min(topLeftPoint.getY(), p.getY()));
				bottomRightPoint.setX(Math.max(bottomRightPoint.getX(), p.getX()+pathWidth));
				bottomRightPoint.setY(Math.max(bottomRightPoint.getY(), p.getY()+pathWidth));
			}
			
			// Shift sequence: pass 0 uses (0,0), then shiftX becomes -1 and shiftY 1, then -2 and
			// 2, so pass k is offset by (-k, +k).
			shiftXValue = -(Math.abs(shiftXValue)+1);
			shiftYValue = -shiftXValue;
			xpaths.add(tempx);
			ypaths.add(tempy);
		}
		
		// The outline is rebuilt only here from the current path and pathWidth, so a width or path
		// change reaches paint only after the next prepare.
		preparePolygon();
		
		super.prepare();
	}
	
	private void preparePolygon() {
		// Two slots per point: the first half holds the path points and the second half holds
		// their offset partners.
		gcdPath = new PathPoint[path.size() * 2];
		
		for(int index=0; index < path.size(); ++index) {
			PathPoint pt1 = path.get(index);
			PathPoint pt2;
			
			// Each point pairs with its successor, the last point with its predecessor, and a lone
			// point with itself.
			if(index < (path.size()-1)) {
				pt2 = path.get(index+1);
			} else {
				pt2 = path.get(Math.max(index-1, 0));
			}
			
			//find the slope
			float slope = Math.abs((float)(pt1.getY()-pt2.getY()) / (pt1.getX()-pt2.getX()));
			
			//calculate the opposite point
			PathPoint oppositePt = new PathPoint();
			
			// Steep segments (|dy/dx| above 0.5) move the partner sideways by pathWidth, while
			// shallow ones move it downward. For example, from (0,0) to (1,2) the slope is 2, so
			// the partner is (pathWidth, 0).
			if(slope > 0.5) {
				oppositePt.setX(pt1.getX()+pathWidth);
				oppositePt.setY(pt1.getY());
			} else {
				//slope is 0.0 to 0.5
				oppositePt.setX(pt1.getX());
				oppositePt.setY(pt1.getY()+pathWidth);
			}
			
			//store these points into the polygon array: path points first, opposite points in reverse order
			gcdPath[index] = pt1;
			// With 3 points the partners land at indices 5, 4 and 3, so walking the array traces
			// down one edge and back along the other.
			gcdPath[path.size()*2-1-index] = oppositePt; 
			
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.dalvavan.player.component.Component#show(int, int)
	 */
	@Override
	public void show(int absoluteX, int absoluteY) {
		super.show(absoluteX, absoluteY);
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.dalvavan.player.component.Component#paint(com.dalvavan.player.component.PaintContext)
	 */
	@Override
	public void paint(PaintContext paintContext) {
		// Drawing happens only when the path's bounding box meets the paint area.
		if(paintContext.intersects(topLeftPoint.getX(), topLeftPoint.getY(), bottomRightPoint.getX()-topLeftPoint.getX(), bottomRightPoint.getY()-topLeftPoint.getY())) {
			
			// Widths above 1 fill the prebuilt outline, passing pathColor for both colour
			// arguments; width 1 or less draws plain segments.
			if(pathWidth > 1) {
				//render the polygon
				int[] xvals = new int[gcdPath.length];
				int[] yvals = new int[gcdPath.length];
				int index = 0;
				
				for(PathPoint pt: gcdPath) {
					xvals[index] = pt.getX();
					yvals[index] = pt.getY();
					++index;
				}
				
				paintContext.polygon(xvals, yvals, pathColor, pathColor);
			} else {
				//render the line
				int[] xvals = new int[path.size()];
				int[] yvals = new int[path.size()];
				int index = 0;
				
				for(PathPoint p: path) {
					xvals[index] = p.getX();
					yvals[index] = p.getY();
					// Each point is joined to its predecessor, so a path with fewer than two
					// points draws nothing.
					if(index > 0) {
						paintContext.line(xvals[index-1], yvals[index-1], xvals[index], yvals[index], pathColor);
					}
					++index;
				}
			}
			
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.dalvavan.player.component.Component#unprepare()
	 */
	@Override
	public void unprepare() {
		super.unprepare();
	}
	
	private void processPathRendererFunctions(int functionIndex, CallContext callContext) {
		switch (functionIndex) {
		case SET_WIDTH_FUNCTION:
			setWidth(callContext);
			break;
		case SET_STYLE_FUNCTION:
			setStyle(callContext);
			break;
		case SET_COLOR_FUNCTION:
			setColor(callContext);
			break;
		case SET_PATH_FUNCTION:
			setPath(callContext);
			break;
		default:
			break;
		}
	}
	
	private void setWidth(CallContext callContext) {
		Object[] parameters = {TYPE_INTEGER};
		
		if(callContext.getParameters(parameters)) {
			int width = (Integer)parameters[0]; 
			pathWidth = width;
		}
	}
	
	private void setStyle(CallContext callContext) {
		Object[] parameters = {TYPE_INTEGER};
		
		if(callContext.getParameters(parameters)) {
			int style = (Integer)parameters[0];
			pathStyle = style;
		}
	}
	
	private void setColor(CallContext callContext) {
		Object[] parameters = {TYPE_INTEGER};
		
		if(callContext.getParameters(parameters)) {
			int color = (Integer)parameters[0];
			pathColor = color;
		}
	}
	
	private void setPath(CallContext callContext) {
		Object[] parameters = {TYPE_REFERENCE};
		
		if(callContext.getParameters(parameters)) {
			InterfaceReference iref = (InterfaceReference)parameters[0];
			
			// A reference to anything other than a List component is ignored, and the previous
			// path stays.
			if(iref.getComponent() instanceof List) {
				List pathList = (List) iref.getComponent();
				loadPoints(pathList);
			}
		}
	}
	
	private void loadPoints(List pathList) {
		// The old path is replaced before reading, so an exception during the loop leaves only the
		// points read before it.
		path = new ArrayList<PathPoint>();

		try {
			pathList.size();
		
			for(int index=0; index < pathList.size(); ++ index) {
				InterfaceReference iref = pathList.getReference(index); //return the list at this index
				// Each element must reference a List holding x at index 0 and y at index 1.
				List plist = (List) iref.getComponent();
				int x, y;
				x = plist.getInteger(0);
				y = plist.getInteger(1);
				
				PathPoint pp = new PathPoint(x, y);
				path.add(pp);
			}
			
		} catch (Exception e) {
			
		}
	}
	
}
