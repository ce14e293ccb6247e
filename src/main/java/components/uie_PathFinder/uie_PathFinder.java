package components.uie_PathFinder;

import com.dalvavan.player.component.CallContext;
import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;

import components.data.Hash;
import components.data.List;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Finds a route from start to end over a waypoint graph. The graph is loaded from a Hash whose
 * "x,y" keys map to Lists of neighbour "x,y" strings. The route is returned as a List of [x, y]
 * Lists.
 */
public class uie_PathFinder extends Component {

    public uie_PathFinder(Object uieplayerImplementationDetails) {
        super(uieplayerImplementationDetails);
    }

    /**
     * Returns the interface id. This component has a single interface, so
     * its id is returned for any name.
     * 
     * @param ifxName
     *            the interface name
     * @return the interface id
     */

    @Override
    public int getInterfaceId(String ifxName) {
        if (PATHFINDER_INTERFACE_NAME.equals(ifxName)) {
            return PATHFINDER_INTERFACE_ID;
        }
        return PATHFINDER_INTERFACE_ID;
    }

    /**
     * Requests uie_PathFinder to call a function on the interface
     * specified. uie_PathFinder must get the parameters for the
     * invoked function from callContext.
     * 
     * @param ifxId
     *            the interface ID
     * @param functionIndex
     *            the function ID
     * @param callContext
     *            context for the call
     */
    public void call(int ifxId, int functionIndex, CallContext callContext) {
        // Unknown interface ids are ignored and no return value is set.
        switch (ifxId) {
        case PATHFINDER_INTERFACE_ID:
            processPathFinderFunction(functionIndex, callContext);
            break;
        default:
            break;
        }
    }

    private void processPathFinderFunction(int functionIndex,
            CallContext callContext) {
        switch (functionIndex) {
        case SET_START_FUNCTION:
            setStartPoint(callContext);
            break;
        case SET_END_FUNCTION:
            setEndPoint(callContext);
            break;
        case SET_WIDTH_FUNCTION:
            setPathWidth(callContext);
            break;
        case SET_PATHLIST_FUNCTION:
            setPathList(callContext);
            break;
        case GET_PATH_FUNCTION:
            getPathFunction(callContext);
        default:
            break;
        }
    }

    private void setStartPoint(CallContext callContext) {
        Object[] parameters = { TYPE_INTEGER, TYPE_INTEGER };
        if (callContext.getParameters(parameters)) {
            start = new PathPoint(((Integer) parameters[0]).intValue(),
                    ((Integer) parameters[1]).intValue());
        }
    }

    private void setEndPoint(CallContext callContext) {
        Object[] parameters = { TYPE_INTEGER, TYPE_INTEGER };
        if (callContext.getParameters(parameters)) {
            end = new PathPoint(((Integer) parameters[0]).intValue(),
                    ((Integer) parameters[1]).intValue());
        }
    }

    private void setPathWidth(CallContext callContext) {
        Object[] parameters = { TYPE_INTEGER };
        if (callContext.getParameters(parameters)) {
            pathWidth = ((Integer) parameters[0]).intValue();
        }
    }

    private void setPathList(CallContext callContext) {
        Object[] parameters = { TYPE_REFERENCE };
        if (callContext.getParameters(parameters)) {
            InterfaceReference iref = (InterfaceReference) parameters[0];
            // A reference to anything other than a Hash is ignored and the previously loaded
            // waypoints stay.
            if (iref.getComponent() instanceof Hash) {
                Hash pathRoot = (Hash) iref.getComponent();
                loadPoints(pathRoot);
            }
        }
    }

    private void loadPoints(Hash pathRoot) {
        // The table is replaced before reading. If the key list cannot be obtained, the graph is
        // left empty rather than mixed with the old one.
        allPaths = new Hashtable();
        InterfaceReference ir = new InterfaceReference(pathRoot, 1);
        // Ask the Hash component for a list component that has all the keys.
        Object output = getServices().call(ir, 0, null, TYPE_REFERENCE);
        if (output != null && (output instanceof InterfaceReference)) {
            // The return value was a reference, so we can continue.

            // Cast the output to a List. We do not need to keep the reference
            // to the interface because the List object IS the component.
            List keyList = (List) ((InterfaceReference) output).getComponent();
            for (int index = 0; index < keyList.size(); index++) {
                // Get the key from the position index in the list.
                String pointStr = keyList.getString(index);
                PathPoint p = readPoint(pointStr);
                Vector pointList = new Vector();
                // Now that we know the key, use the getReference function on
                // the Hash component.
                InterfaceReference iref = pathRoot.getReference(pointStr);
                // iref holds the interface reference, so cast it to List.
                List plist = (List) iref.getComponent();
                for (int x = 0; x < plist.size(); x++) {
                    String ps = plist.getString(x);
                    PathPoint p2 = readPoint(ps);
                    pointList.addElement(p2);
                }
                // A key with no neighbours is left out, so getPathFunction treats that point as
                // not being a waypoint.
                if (pointList.size() > 0) {
                    // Lookups later use points built separately by readPoint and setStartPoint, so
                    // finding them here requires PathPoint equality by coordinates.
                    allPaths.put(p, pointList);
                }
            }
        }
    }

    /**
     * Parses a point written as "x,y".
     * 
     * @param s
     *            the point string
     * @return the parsed point
     */
    private PathPoint readPoint(String s) {
        // If a part is not a number, it is passed to error and the point keeps what the no-arg
        // constructor set. For "12,ab", only x becomes 12.
        PathPoint p = new PathPoint();
        try {
            String[] splits = split(s, ",");
            p.setX(Integer.parseInt(splits[0]));
            p.setY(Integer.parseInt(splits[1]));
        } catch (NumberFormatException nfe) {
            error("readPoint()", nfe);
        }
        return p;
    }

    /**
     * Splits an incoming String into an array of String based on the sep
     * String. The separators themselves are removed from the String array.
     * 
     * @param str
     *            the string to split
     * @param sep
     *            the separator string
     * @return the set of tokens between separators
     */
    private static String[] split(String str, String sep) {
        // A null str gives an empty array, and an empty or null sep gives the whole string.
        // Leading and inner empty tokens are kept, a trailing one is not. "1,,2" gives [1, "", 2],
        // ",5" gives ["", 5] and "1,2," gives [1, 2].
        String[] res = new String[] {};
        if (str != null) {
            if (sep == null || sep.length() == 0) {
                res = new String[] { str };
            } else {
                int st = 0;
                int pos = str.indexOf(sep);
                Vector tokens = new Vector(2);
                while (pos >= 0) {
                    tokens.addElement(str.substring(st, pos));
                    st = pos + sep.length();
                    pos = str.indexOf(sep, st);
                }
                if (st < str.length()) {
                    tokens.addElement(str.substring(st));
                }
                res = new String[tokens.size()];
                tokens.copyInto(res);
            }
        }
        return res;
    }

    /**
     * The pathfinding algorithm.
     */
    private void getPathFunction(CallContext callContext) {
        generatedPath = new Vector();
        Vector deadlist = new Vector();
        // search through list of points in which start point is a key.
        PathPoint current = start;
        // d starts at the distance to end, so a waypoint is only chosen if it is strictly closer
        // than end. Otherwise current becomes end and the path is just start, end.
        if (!allPaths.containsKey(current)) {
            //start is not a waypoint, so put it on the path first.
            generatedPath.addElement(start);
            //find the nearest path point to our start.
            int d = calculateDistance(current, end);
            PathPoint nearest = end;
            // Iterate through the waypoints looking for it or a near one.
            for (Enumeration keys = allPaths.keys();keys.hasMoreElements();) {
                PathPoint p = (PathPoint)keys.nextElement();
                int d1 = calculateDistance(current, p);
                if (d1 < d) {
                    nearest = p;
                    d = d1;
                }
            }
            current = nearest;
        }
        if (!current.equals(end)) {
            PathPoint endPoint = end;
            //Make sure the end point is a good one.
            if(!allPaths.containsKey(end)) {
                //Find the closest path to our end.
                int d = Integer.MAX_VALUE;
                for (Enumeration keys = allPaths.keys();keys.hasMoreElements();) {
                    PathPoint p = (PathPoint)keys.nextElement();
                    int d1 = calculateDistance(end, p);
                    if (d1 < d) {
                        endPoint = p;
                        d = d1;
                    }
                }
            }
            // Loop until we find the end of the path.
            while (!current.equals(endPoint)) {
                // current is added before its neighbours are scanned, so contains() below keeps it
                // from being picked again.
                generatedPath.addElement(current);
                // Find the next steps.
                Vector nextSteps = (Vector) allPaths.get(current);
                // error does nothing, so the loop just stops. endPoint and end are still appended
                // to whatever path was built.
                if (nextSteps == null) {
                    error("Could Not find next steps for point: " + current,
                            null);
                    break;
                }

                PathPoint next = null;
                int d = -1;
                // Loop through next steps to see which step
                // will bring us the closest to the end.
                int len = nextSteps.size();
                // Greedy step: picks the unvisited, non-dead neighbour nearest to end, not
                // endPoint. On ties, the earliest in the list wins.
                for (int i = 0; i < len; i++) {
                    PathPoint p = (PathPoint) nextSteps.elementAt(i);
                    // Skip points already on the path or known dead ends.
                    if (generatedPath.contains(p) || deadlist.contains(p)) {
                        continue;
                    }
                    if (next == null) {
                        d = calculateDistance(end, p);
                        next = p;
                    } else {
                        // Compare the differences, setting d to the new
                        // smaller distance if applicable.
                        int d2 = calculateDistance(end, p);
                        if (d2 < d) {
                            next = p;
                            d = d2;
                        }
                    }
                }
                // Backtrack example: the path is [A,B,C] and C has no usable neighbour. C goes on
                // the dead list and the path becomes [A]. current becomes B, which the loop
                // re-adds, and B's scan now skips C.
                if (next == null) {
                    // Dead end: drop the current point and step back.
                    deadlist.addElement(current);
                    generatedPath.removeElementAt(generatedPath.size() - 1);
                    // With nothing left to step back to, the loop stops. endPoint and end are
                    // still appended below.
                    if (generatedPath.size() == 0) {
                        error(ERROR_NO_PATH, null);
                        break;
                    }
                    next = (PathPoint) generatedPath.elementAt(generatedPath
                            .size() - 1);
                    generatedPath.removeElementAt(generatedPath.size() - 1);
                }
                current = next;
            }
            // endPoint is added only when it substitutes for end. The loop stops without adding
            // endPoint, so end always comes last.
            if (!end.equals(endPoint)) {
                generatedPath.addElement(endPoint);
            }
            generatedPath.addElement(end);
            generateReturnPath(callContext);
        } else {
            // The current point already is the end point.
            generatedPath.addElement(end);
            generateReturnPath(callContext);
        }
    }

    private void generateReturnPath(CallContext callContext) {
        // Each point becomes an inner List holding x then y, appended to the outer List in path
        // order.
        List pathList = (List) getServices().createInstance(LIST_COMPONENT);
        InterfaceReference ir = new InterfaceReference(pathList, 5);
        int len = generatedPath.size();
        for (int i = 0; i < len; i++) {
            PathPoint p = (PathPoint) generatedPath.elementAt(i);
            List coordList = (List) getServices().createInstance(LIST_COMPONENT);
            getServices().call(new InterfaceReference(coordList, 3), 5, new Object[] {new Integer(p.getX())}, null);
            getServices().call(new InterfaceReference(coordList, 3), 5, new Object[] {new Integer(p.getY())}, null);
            getServices().call(ir, 5, new Object[] {new InterfaceReference(coordList, 0)}, null);
        }
        InterfaceReference ref = new InterfaceReference(pathList, 0);
        callContext.setReturnValue(ref);
    }

    /**
     * Returns the squared distance between two points.
     * 
     * @param p1
     *            the first point
     * @param p2
     *            the second point
     * @return the squared distance
     */
    private int calculateDistance(PathPoint p1, PathPoint p2) {
        // The squared distance keeps the same ordering as the true distance without a square root.
        // For (0,0) to (3,4) it is 25.
        return (p2.getX() - p1.getX()) * (p2.getX() - p1.getX())
                + (p2.getY() - p1.getY()) * (p2.getY() - p1.getY());
    }

    /**
     * Error reporting hook; errors are ignored.
     * 
     * @param string
     *            the error message
     * @param ex
     *            the cause, or null
     */
    private void error(String string, Throwable ex) {
    }

    // Path state.
    private PathPoint start;
    private PathPoint end;
    private int pathWidth;
    private Hashtable allPaths = new Hashtable();
    private Vector generatedPath = new Vector();

    // Error messages.
    private static final String ERROR_NO_NEXT_STEPS = "Could Not find next steps for point: ";
    private static final String ERROR_NO_PATH = "ERROR: No items on the generated path.";
    private static final String LIST_COMPONENT = "List";

    // Interface IDs
    private static final int PATHFINDER_INTERFACE_ID = 0;
    private static final String PATHFINDER_INTERFACE_NAME = "IPathFinder";

    // Function IDs
    private static final int SET_START_FUNCTION = 0;
    private static final int SET_END_FUNCTION = 1;
    private static final int SET_WIDTH_FUNCTION = 2;
    private static final int SET_PATHLIST_FUNCTION = 3;
    private static final int GET_PATH_FUNCTION = 4;
}
