package components.data;

import com.dalvavan.player.component.Component;
import com.dalvavan.player.component.InterfaceReference;
import com.dalvavan.player.component.Services;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Manage the functions for working with either Hash or List.
 */
public class XPathHelper
{
  private static final String ROOT_MARKER = "<root>";

  // We have 2 XPATH algoriths: 1 using Recursion.  
  // the other is an iterator
  
  // this flag is inorder to switch between 
  // the two implementations, at run-time, this will be a constant
  
  // so the compiler should eliminate the code path not taken
  private static final boolean USE_RECURSION = false;
  
  /**
   * Holds one Services per thread, keyed by thread id. This lets addChild resolve references
   * without passing services through every call. Hashtable is synchronized, so concurrent queries
   * on different threads do not interfere.
   */
  private static final Hashtable threadLocal = new Hashtable();
  
  private static void putThreadLocal(Object val)
  {
    if ( val!=null )
    {
      // Equal Long values hash alike, so a later get or remove from the same thread finds this
      // entry. A null value is never stored.
      Long key = new Long(Thread.currentThread().getId());
      threadLocal.put(key, val);
    }
  }
  private static Object getThreadLocal()
  {
    Long key = new Long(Thread.currentThread().getId());
    return threadLocal.get(key);
    
  }

  private static void removeThreadLocal()
  {
    Long key = new Long(Thread.currentThread().getId());
    threadLocal.remove(key);
  }


  /**
   * Execute an XPath query.  Returns a List of the query.  If the result of 
   * the query was a single value, a List of a single item is returned.
   * If the query's last segment resulted in multiple matches, a single List is 
   * returned that holds all of them as its elements (again, this even includes 
   * the case where a single element was returned from the last segment).
   */
  public static InterfaceReference query(Object comp, String xpath, Services services)
  {
    // Must happen before any traversal, because addChild reads the services from the thread-local
    // map.
    putThreadLocal(services);
	  // the container for the results  
	  List results = (List) services.createInstance("List");
	  InterfaceReference resRef = new InterfaceReference(results, 0);
	  try
	  {
  
	  String[] xpathElements = tokenizeXpath(xpath);
	  if ( xpathElements.length!=0 )
	  {
      String[][] xpathSegments = extractSegments(xpathElements);	    
      
	    Vector segmentResults;
	    // Components are wrapped so DataHelper can type them. A type of -1 leaves the result list
	    // empty.
	    int type = DataHelper.getType( (comp instanceof Component) ? new InterfaceReference((Component)comp, 0) : comp );
	    switch(type)
	    {
	      case -1:
	        break;
	      case InterfaceReference.API_STRING:
	      case InterfaceReference.API_INTEGER:
	      case InterfaceReference.API_BOOL:
	      case InterfaceReference.API_FLOAT:
	        // A scalar root only answers these six paths, with a one-item list holding the scalar.
	        // Any other path gives an empty list.
	        if (xpath.equals(".") || xpath.equals("*") || xpath.equals("/") || xpath.equals("//") || xpath.equals("/*") || xpath.equals("//*") ) 
	        { 
	          results.container.setVector(new Vector());
	          results.container.add(comp);
	        }
	        break;
	      default:
	        if ( USE_RECURSION ) 
	        {
	          // recursive implementation
	          segmentResults = xpathQueryRC(comp, "<root>", xpathSegments, 0, services);
	        }  
	        else 
	        {
	          // iterative implementation
	          segmentResults = xpathQueryIT(comp, xpathSegments, services);
	        }
	        results.container.setVector(segmentResults);
	        if ( results.container.size()>0 )
	        {
	          Services rServices = results.getServices();
	          for(int i=0; i<results.container.size(); i++ )
	          {
	            Object rObj = results.container.get(i);
	            // Only wrapped components are InterfaceReferences here; each one gets an added
	            // reference on the result list's services.
	            if ( rObj instanceof InterfaceReference )
	            {
	              rServices.addRefInstance( ((InterfaceReference)rObj).getComponent() );
	            }
	          }
	        }
	    }
	    
	    
	  }
	  }
	  finally
	  {
	    removeThreadLocal();
	    services.releaseInstance(results);
	  }
	  return resRef;	
  } 


	/**
	 * Example: tokens <root>,a,b,//,c,[x] give segments [<root>,a,b], [//,c], [c], [[x]]. The name
	 * after "//" closes the "//" segment and also opens the next one. A trailing "//" with nothing
	 * after it adds no segment.
	 */
	private static String[][] extractSegments(String[] xpathElements)
	{
		// the first step is to compress the xpathElements, into segments
		// a "//" forms a segment together with the element after it,
		// a predicate is always a self contained segment,
		// a set of normal elements another segment...
		
		Vector segments = new Vector();
		Vector segment = new Vector();
		
		// elementIndex is pre-incremented in the loop test, so setting it to nextIndex-1 makes the
		// next pass revisit nextIndex. Setting it to nextIndex ends the loop.
		for (int elementIndex=-1;++elementIndex < xpathElements.length;)
		{
			if (isPredicate(xpathElements[elementIndex]))
			{
				// A predicate, this is a sub query...  a segment in its own right
				if ( segment.size()>0 )
				{
					segments.addElement(segment);
					segment = new Vector();
				}
				segment.addElement(xpathElements[elementIndex]);
				segments.addElement(segment);
				segment = new Vector();
			}
			else if ( xpathElements[elementIndex].equals("//") )
			{
				// A "//" with an element after it, this is more then one segment,
				// because all Hash's and List's will need to be tested against the next element after the //
				if ( segment.size()>0 )
				{
					segments.addElement(segment);
					segment = new Vector();
				}
				// A "//" that is the last token is dropped here.
				if (elementIndex+1 < xpathElements.length)
				{
					int nextIndex = elementIndex+1;
					segment.addElement(xpathElements[elementIndex]);
					segment.addElement(xpathElements[nextIndex]);
					
					segments.addElement(segment);
					segment = new Vector();
					if ( nextIndex+1<xpathElements.length )
					{
						// step back, so the element after the "//" also starts the next segment
						elementIndex = nextIndex-1;
					}
					else
					{
					  elementIndex = nextIndex;
					}
				}				
			}
			else
			{
				segment.addElement(xpathElements[elementIndex]);
			}
		}
		if ( segment.size()>0 )
		{
			segments.addElement(segment);
		}
	  	
		// now turn the segments objects into an array of segments (each a an array)
		String[][] xpathSegments = new String[segments.size()][];
		for (int i=0; i<xpathSegments.length; i++ )
		{
			Vector segmentElements = (Vector) segments.elementAt(i);
			xpathSegments[i] = new String[segmentElements.size()];
			for (int j=0; j<xpathSegments[i].length; j++ )
			{
				xpathSegments[i][j] = (String) segmentElements.elementAt(j);
			}
		}
		return xpathSegments;
	}
	private static boolean isPredicate(String step)
	{
		return ( step!=null && step.length()>0 && step.charAt(0)=='[' );
	}


	private static String[] tokenizeXpath(String xpath) 
	{
		String[] elements = new String[0];
		
		Vector vector = new Vector();
				
		if ( xpath!=null && xpath.trim().length()>0 )
		{
			// seperate the path into it's elements
			String s = xpath.trim();
			// A leading single "/" becomes ROOT_MARKER. A leading "//" is kept and is tokenized as
			// "//" below.
			if ( s.startsWith("/") && !s.startsWith("//") ) 
			{
				vector.addElement(ROOT_MARKER);
				s = s.substring(1);
			}
			int len = s.length();
			StringBuffer buff = new StringBuffer();
			boolean inString = false;
			boolean inIndex = false;
			char strChar = 0;
			// Cases advance nextPos to consume a lookahead character, such as a second quote, the
			// "/" of "//" or the "[" of ".[".
			for (int pos=0; pos<len; /* no Loop state*/ )
			{
				int nextPos = pos+1;
				char c = s.charAt(pos);
				switch (c)
				{
					
					case ' ':                                             
          case '\t':
          case '\n':
          case '\r':// WhiteSpace, when inString, this gets added to the buffer
						if ( inString )
						{
							buff.append(c);
						}
						break;
					
					
					
					case '\\': // escape sequence
						buff.append(c);
						// Inside a string an escaped quote is kept together with its backslash and
						// does not end the string.
						if ( inString && nextPos<len )
						{
							char next = s.charAt(nextPos);
							if( next=='\"' || next=='\'' )
							{
								nextPos++;
								buff.append(next);
							}
						}
						break;
					
					
          case '\'':
					case '\"': // String delimeter support
					  buff.append(c);
					  if ( inString )
						{
							if ( strChar==c )
							{
								// A doubled delimiter inside a string stays as one character:
								// 'it''s' becomes 'it's'.
								if ( nextPos<len && s.charAt(nextPos)==strChar )
								{
								  // sequential double-quotes => literal double-quote
									nextPos++;
								}
								else
								{
									// terminate the string										
									inString = false;
								}
							}
						}
						else
						{
							// begin the string
							strChar = c;
							inString = true;
						}
						
						break;
					
					
					
						
					case '/': // look for a terminal or
						// XPath / or //
						if ( inString )
						{
							buff.append(c);
							break;
						}
						{
							char terminal = 0;
							if ( buff.length()>0 )
							{
								vector.addElement(buff.toString());
								terminal = buff.charAt(buff.length()-1); 										
								buff = new StringBuffer();
							}
							if ( nextPos<len )
							{
								char next = s.charAt(nextPos);
								if ( next=='/' )
								{
									// double forward slash element								
									nextPos++;
									vector.addElement("//");
								}
								else
								{
									// Check for a terminal predicate string, ex "[1]/[Name1]" represents
									//   ".[1]/[Name1]"
									//   and "Tree{}[Net1]"  represent
									//       "Tree{}.[Net1]"
									switch( terminal )
									{
										case ']':
											// a dot is used to represent the "Current Item" 
											vector.addElement(".");
											break;											
									}
								}																
							}
						}
						break;
					
					
					case '.': // look for potential Current Item vector
						if ( !inString && buff.length()==0 )
						{
							// ".[n]" at the start of an element becomes the index token "{n}":
							// "a/.[2]" gives "a", "{2}". After other characters the "." stays part
							// of the name.
							if ( nextPos<len && s.charAt(nextPos)=='[' )
							{
								// a dot ( '.' ) is used to represent the "Current Item" when the predicate follows( ".[" ) 
								// and none of the buffer, and we are not in a string, replace it with '{' and '}'
								nextPos++;
								inIndex = true;
								buff.append('{');// effecive replacement
							}
							else
							{
								// unamed item
								buff.append(c);
							}
						}
						else
						{
							// continue building element							
							buff.append(c);
						}															
						break;
						
					case ']':
					  // replace with a '}' when not in string, and inIndex is true
						if ( !inString && inIndex )
						{
							inIndex = false;// effecive replacement
							buff.append('}');
						}
						else
						{
							buff.append(c);
						}
						break;					
					case '[':
						// the begin of a value
  				  if ( !inString && buff.length()>0 )
				    {
							vector.addElement(buff.toString());
							buff = new StringBuffer();
						}
						buff.append(c);
						break;
					default: // part of a value
						buff.append(c);				
				}
				pos = nextPos;
			}
			if (buff.length() > 0)
			{
				vector.addElement(buff.toString());
			}
		}
	
		if (vector.size() > 0)
		{
			elements = new String[vector.size()];
			for (int i=0; i<elements.length; i++)
			{
				elements[i] = (String) vector.elementAt(i);
			}
		}
    return elements;                 
	}
  private static final class StackItem
  {
    String name;
    Object node;
    int segment;
    int step;
    StackItem(String name, Object node, int segment, int step)
    {             
      this.name = name;
      this.node = node;
      // Data components are stored without their reference wrapper, so later instanceof Hash/List
      // tests see them directly.
      if ( node instanceof InterfaceReference && ((InterfaceReference)node).getComponent() instanceof DataComponent )
      {
        this.node = ((InterfaceReference)node).getComponent();
      }
      this.segment = segment;
      this.step = step;
    }
  }
  /**
   * Lets checkForMatchingChildren hand back two updated top indexes; -1 means empty.
   */
  private final static class StackPtrHolder
  {
    StackPtrHolder(int ptr)
    {
      this.ptr = ptr;
    }
    int ptr = -1;
  }
  /**
   * Xpath Query Iterative method
   */
  private static Vector xpathQueryIT(Object root, String[][] xpathSegments, Services services)
  {
    Vector results = new Vector();

    // matchStack holds the items matched so far,
    // potentialStack holds the StackItems still to be checked against the current step,
    // they are then used to find the next potential set of StackItems.
    Vector matchStack = new Vector();
    int matchPtr = -1;

    Vector potentialStack = new Vector();
    int potentialPtr = -1;

    String[] xpathSegment;    
    StackItem item;

    // Put the root Hash or List on the potentialStack in order to start
    // the processing, at the 1st step of the 1st segement        
    item = new StackItem(ROOT_MARKER, root, 0, 0);
    potentialPtr++;
    potentialStack.insertElementAt(item, potentialPtr);

    int segmentIndex=0;

    while ( segmentIndex<xpathSegments.length )
    {
      // the New segment's results
    	Vector segmentResults = new Vector();
      int resultsPtr = -1;
      
      xpathSegment = xpathSegments[segmentIndex];

      // process the segments items 1 at a time,
      // populate the next set of StackItems,
      // then process the next segment,
      while ( potentialPtr>=0 )
      {
        item = (StackItem) potentialStack.elementAt(potentialPtr);
        potentialPtr--;
        potentialStack.removeElementAt(potentialPtr+1);

        int stepIndex = item.step;
        String step = xpathSegment[stepIndex];
        
        // List children are named "", so they match only "." or "*".
        if ( step.equals(".")
          || step.equals("*")
          || step.equals(item.name)
          || (stepIndex==0 && step.equals(ROOT_MARKER)) 
        )
        {
          // Current Item
          // or Wildcard
          // or Match like element a=a
          // or Root Alias
          stepIndex++;
          // Not the last step of the segment: the node is remembered for a later "{n}" index step,
          // and its children are pushed to be tested against the next step.
          if ( stepIndex<xpathSegment.length )
          {
            // Add this matched element to the matchStack, as it is needed to look for sub elements
            StackItem matchItem = new StackItem(item.name, item.node, segmentIndex, stepIndex-1);
            matchPtr++;
            matchStack.insertElementAt(matchItem,matchPtr);
            
            // Continue with the next step
            potentialPtr = addChildren(item.node, segmentIndex, stepIndex, potentialStack, potentialPtr);
          }
          else
          {
            // Last step of the segment reached: the item is a result of this segment.
            resultsPtr++;
            segmentResults.insertElementAt(item, resultsPtr);
          }

        }
        else if ( step.equals("//") )
        {
          // search for named item in sub tree
          
          stepIndex++;
          if (stepIndex < xpathSegment.length)
          {
            String nextStep = xpathSegment[stepIndex];
            
            // push the current element's value onto the stack for checking of
            // subsequent elements upon the same segment step
            potentialPtr++;
            potentialStack.insertElementAt(item, potentialPtr);

            // the loop also visits the children added while it runs
            for (int j=0; j<=potentialPtr; j++)
            {
              item = (StackItem) potentialStack.elementAt(j);
              
						  int type = DataHelper.getType(item.node);
						  // Scalars are also pushed onto the stack during the descent; this test
						  // skips them.
						  if ( type==InterfaceReference.API_HASH
						    || type==InterfaceReference.API_LIST
						    || (item.node instanceof List)
						    || (item.node instanceof Hash) )
              {
                StackPtrHolder resultsHldr = new StackPtrHolder(resultsPtr);
                StackPtrHolder potentialHldr = new StackPtrHolder(potentialPtr);
                checkForMatchingChildren(item.node, nextStep, potentialStack, potentialHldr, segmentResults, resultsHldr);
                resultsPtr = resultsHldr.ptr;
                potentialPtr = potentialHldr.ptr;
              }
            }
          }

          // clear Stack to force process to go to next segment, etc...
          // and populate the next results ( below ) with all remaining elements
          potentialStack.removeAllElements();
          potentialPtr=-1;
        }
        else if ( step.startsWith("{") )
        {
          // drop the remaining potential items, the index applies to the last match
          potentialStack.removeAllElements();
          potentialPtr = -1;

          // Get the item to look for
          if ( matchPtr>=0 )
          {
            item = (StackItem) matchStack.elementAt(matchPtr);
          }

          StackItem child = null;
          // "{}" has no digits; it and a non-numeric index leave child null, so nothing is
          // produced for this item.
          if ( step.length() > 2 )
          {
            // trim the braces
            String idxStr = step.substring(1,step.length()-1);
            // index
            try
            {
              child = getChildByIndex(item.node,Integer.parseInt(idxStr));
            }
            catch(NumberFormatException ignore)
            {
            }
          }
          if ( child!=null )
          {            
            stepIndex++;

            if (stepIndex < xpathSegment.length)
            {
              // Add this matched element to the matchStack, as it is needed to look for sub elements
              StackItem matchItem = new StackItem(child.name, child.node, segmentIndex, stepIndex-1);
              matchPtr++;
              matchStack.insertElementAt(matchItem,matchPtr);
  
              // Continue with the next step
              potentialPtr = addChildren(child.node, segmentIndex, stepIndex, potentialStack, potentialPtr);
            }
            else
            {
              resultsPtr++;
              segmentResults.insertElementAt(child, resultsPtr);
            }
          }
        }
        else if ( isPredicate(step) )
        {
          // this is the predicate, so evaluate it
          String[] tokens = parsePredicateStep(step);
          if ( tokens.length > 0 )
          {
            String left = null;
            String right = null;
            String op = null;
            // one of:
            //   [ Lvalue ]
            //   [ Lvalue Op Rvalue ]
            if ( tokens.length==3 )
            {
              left = tokens[1];
            }
            else if ( tokens.length==5 )
            {
              // the targ Op value statement
              left = tokens[1];
              op   = tokens[2];
              right = tokens[3];
            }
          
            // Put the current item back on the potential stack,
            // so it is evaluated together with the unprocessed items
            potentialPtr++;
            potentialStack.insertElementAt(item,potentialPtr);
            // A predicate is its own segment, so the stack here holds the whole result set of the
            // previous segment and the predicate filters all of it in this one pass.
            if ( op==null )
            {
              // could have either just an integer or just a name
              try
              {
                int pathIndex = Integer.parseInt(left);
                // Positions count from the bottom of the potential stack, which is the order of
                // the previous segment's results starting at 0.
                if ( pathIndex <= potentialPtr )
                {
                	// copy the matching item to results
                  item = (StackItem) potentialStack.elementAt(pathIndex);
                  resultsPtr++;
                  segmentResults.insertElementAt(item, resultsPtr);
                }
              }
              catch(NumberFormatException e)
              {
              	// a simple name, keep all potential stack items that have a child of that name
                for(int i=0; i<=potentialPtr; i++)
                {
                  item  = (StackItem) potentialStack.elementAt(i);
                  // Get all children of this item
                  Vector children = new Vector();
                  addChildren(item.node, -1, -1, children, -1);
                  
										if ( hasChild( left, op, right, children) )
	                {
	                	// add the match
	                  resultsPtr++;
                  	segmentResults.insertElementAt(item, resultsPtr);
	                }
                }
              }
            }
            else
            {
              // Complex Expression Predicate...
              // process all potential items and include the matching ones
              for(int i=0; i<=potentialPtr; i++)
              {
                item  = (StackItem) potentialStack.elementAt(i);
                // Get all children of this item
                Vector children = new Vector();
                addChildren(item.node, -1, -1, children, -1);
                
						    if ( hasChild( left, op, right, children) )
                {
                	// add the match
                  resultsPtr++;
                  segmentResults.insertElementAt(item, resultsPtr);
                }
              }
            }
            // clear out the unprocessed index stack so we wont try anything else
            potentialStack.removeAllElements();
            potentialPtr = -1;
          }
        }
      }
      
      // the results of this segment become the potential stack elements of the next one
      segmentIndex++;
      // This segment's results become the input of the next segment, each restarted at step 0 and
      // in result order.
      for (int i=0; i<=resultsPtr; i++)
      {
        item = (StackItem) segmentResults.elementAt(i);
        item.segment = segmentIndex;
        item.step=0;
        potentialStack.addElement(item);
      }
      potentialPtr = resultsPtr;
    }

    // set the final results
    for (int i=0; i<=potentialPtr; i++)
    {
        item = (StackItem) potentialStack.elementAt(i);
        if ( item.node instanceof Component )
        {
        	// Hash and List are returned as their containers
        	if ( item.node instanceof Hash )
        	{
        		results.addElement(((Hash)item.node).container);
        	}
        	else if ( item.node instanceof List )
        	{
        		results.addElement(((List)item.node).container);
        	}
        	else
        	{
        		// other components are wrapped in an InterfaceReference
        		results.addElement(new InterfaceReference((Component) item.node,0));
        	}
        }
        else
        {
          results.addElement(item.node);
        }
    }
    
    return results;
  }


  private static void checkForMatchingChildren( Object o, String step, Vector currStack,
    StackPtrHolder currStackPtr, Vector newStack, StackPtrHolder newStackPtr )
  {
    int currPtr = currStackPtr.ptr;
    int newPtr = newStackPtr.ptr;
  
    boolean wildcardStep = step.equals("*");
    
    Object container;
    // The node may arrive as a reference, a Hash/List wrapper or already as a container; all are
    // reduced to the container.
    if (o instanceof InterfaceReference)
    {
      o = ((InterfaceReference)o).getComponent();
    }
	  if (o instanceof Hash)
	  {
	  	HashContainer node = ((Hash)o).container;
	  	container = node;
	  }
	  else if (o instanceof List)
	  {
	  	ListContainer node = ((List)o).container;
	  	container = node;
	  }
	  else
	  {
	  	container = o;
	  }
    
    if ( container instanceof HashContainer )
    {
      HashContainer hash = (HashContainer) container;
      if (hash.size() > 0)
      {
        Enumeration keys = hash.getKeys();
        while(keys.hasMoreElements()) 
        {
          String key = (String) keys.nextElement();
          // Does the Attribute name match?
          if ( wildcardStep || step.equals(key) )
          {
            newPtr += addChild(-1,-1, newStack, newPtr + 1, key, hash);
          }
          
          Object value = hash.get(key);
          // A DataStub value is only descended into when its text contains the step. Any other
          // value is always pushed, and the caller filters out non-containers.
          if ( value instanceof DataStub )
          {
            // Do the values have a match
            String val = ((DataStub)value).toString();
            if ( val!=null && (wildcardStep || val.indexOf(step)>=0) )
            {
              currPtr += addChild(-1,-1, currStack, currPtr + 1, key, hash);
            }
          }
          else
          {
            // maintain current stack            
            currPtr += addChild(-1,-1, currStack, currPtr + 1, key, hash);
          }
        }
      }
    }
    else if ( container instanceof ListContainer )
    {
      ListContainer list = (ListContainer) container;
      if (list.size() > 0)
      {
        for (int i = 0; i<list.size(); i++)
        {
          Object value = list.get(i);
          
          // List elements have no names, so an element matches when its string form equals the
          // step.
          if ( wildcardStep || (value!=null && step.equals(value.toString())) )
          {
            newPtr += addChild(-1,-1, newStack, newPtr + 1, i, list);
          }

          if ( value instanceof DataStub )
          {
            String val = ((DataStub)value).toString();
            if ( val!=null && (wildcardStep || val.indexOf(step)>=0) )
            {
              currPtr += addChild(-1,-1, currStack, currPtr + 1, i, list);
            }
          }
          else
          {
            currPtr += addChild(-1,-1, currStack, currPtr + 1, i, list);
          }
        }
      }
    }
    
    currStackPtr.ptr = currPtr;
    newStackPtr.ptr = newPtr;
  }


  private static boolean hasChild(String left, String op, String right, Vector children)
  {
  	boolean found = false;
  	
  	String rString = null;
  	// The first and last characters, normally the quotes, are stripped: "'v'" gives v. Only String
  	// children are compared against this stripped value.
  	if ( right!=null && right.length()>1 )
  	{
  		rString = right.substring(1,right.length()-1);
  	}
    for(int i=0; i<children.size(); i++)
    {
      // if the child.name matches the leftValue,
      StackItem child = (StackItem) children.elementAt(i);
      if ( child.name.equals(left) )
      {
      	if ( op!=null )
        {
          // If there is an OP,    
          if (child.node instanceof String && rString!=null)
          {
            if ( op.equals("=") )
            {
              found = rString.equals(child.node);
            }
            else if ( op.equals("!=") )
            {
              if ( !rString.equals(child.node))
              {
                found = true;
              }
              else
              {
                found = false;
              }
            }
          }
          else if (child.node instanceof Boolean)
          {
            String val = child.node.toString();
            if ( op.equals("=") )
            {
              // Booleans compare against the unstripped, lowercased right value, so [on=TRUE]
              // matches a true child and [on='true'] does not.
              found = val.equals(right.toLowerCase());
            }
            else if ( op.equals("!=") )
            {
              if ( !val.equals(right.toLowerCase()) )
              {
                found = true;
              }
              else
              {
                found = false;
              }
            }
          }
          else
          {
            if (child.node instanceof Integer)
            {
            	// Numeric compares 
            	try
              {
                // Integers need an unquoted number; a quoted right value fails to parse and
                // matches nothing. Children of other types never match when an operator is given.
                int val = Integer.parseInt(right);
                if ( op.equals("=") )
                {
                  if ( val==((Integer)child.node).intValue() )
                  {
                    found = true;
                  }
                  else
                  {
                    found = false;
                  }
                }
                else if ( op.equals("!=") )
                {
                  if ( val!=((Integer)child.node).intValue() )
                  {
                    found = true;
                  }
                  else
                  {
                    found = false;
                  }
                }
              }
              catch(NumberFormatException e)
              {
                // the right value is not a number
              }
            }
          }
        
          // Returns on the first matching child; with "!=" an item with no child of that name does
          // not match.
          if ( found )
        	{
        		return found;
        	}
        }
        else
        {
        	// There is no op
          // this will match the very 1st successful leftValue, and will NOT look further
          return true;
        }
      }
    }
    return found;
  }
  private static StackItem getChildByIndex(Object node, int idx)
  {
    StackItem child = null;
    if ( idx>=0 )
    {
	    // Get all children of this Node
	    Vector children = new Vector();
	    // children starts empty and addChildren inserts each child at 0, so it is in reverse
	    // order and idx counts from its end: for a list x,y,z an idx of 0 gives x. index is the
	    // last valid position.
	    int index = addChildren( node, -1, -1, children, -1);
	    
	    // index is -1 when there are no children, so any idx of 0 or more yields null.
	    if ( index >= idx )
	    {
	      child = (StackItem) children.elementAt(index - idx);
	    }
    }
    return child;
  }


                                        
  private static int addChildren( Object node, int segIndex, int stepIndex, 
    Vector stack, int stackPtr )
  {
    Object container = node;
    if (node instanceof Component)
    {
    	node = new InterfaceReference((Component)node,0);
    }
    switch(DataHelper.getType(node))
    {
      case InterfaceReference.API_HASH:          
				if (container instanceof Hash)
				{
					Hash wrapper = (Hash)container;
					container = wrapper.container;
				}
      	HashContainer hashContainer = (HashContainer) container;
        if ( hashContainer.size()>0 )
        {
          Enumeration keys = hashContainer.getKeys();
          int added = 0;
          while(keys.hasMoreElements()) 
          {
            String key = (String) keys.nextElement();
            // Every key is inserted at the same position stackPtr+1, so children end up above the
            // old top in reverse enumeration order. Popping from the top then yields them in their
            // original order. A list x,y,z is stored as z,y,x.
            added += addChild(segIndex, stepIndex, stack, stackPtr +1 /*index*/, key, hashContainer);
          }
          // Returns the new top index; it is unchanged when nothing was added or the node is not a
          // Hash or List.
          stackPtr += added;
        }
        break;
      case InterfaceReference.API_LIST:
				if (container instanceof List)
				{
					List wrapper = (List)container;
					container = wrapper.container;
				}
      	ListContainer listContainer = (ListContainer) container;
        int len = listContainer.size();
        if ( len>0 )
        {
          int added = 0;
          for (int i = 0; i < listContainer.size(); i++)
          {
            added += addChild(segIndex, stepIndex, stack, stackPtr + 1, i, listContainer);
          }
          stackPtr += added;
        }
        break;
    }
    return stackPtr;
  }


  private static int addChild(int segIndex, int stepIndex, Vector stack, int stackPtr, String key, HashContainer hash)
  {
    int result = 0;
    switch(hash.typeOf(key))
    {
      case InterfaceReference.API_STRING:
          stack.insertElementAt(new StackItem(key, hash.getString(key), segIndex, stepIndex), stackPtr);
        result=1;
        break;
      case InterfaceReference.API_INTEGER:
          stack.insertElementAt(new StackItem(key, hash.getInteger(key), segIndex, stepIndex), stackPtr);
        result=1;
        break;
      case InterfaceReference.API_BOOL:
        stack.insertElementAt(new StackItem(key, hash.getBoolean(key), segIndex, stepIndex), stackPtr);
        result=1;
        break;
      case InterfaceReference.API_FLOAT:
        stack.insertElementAt(new StackItem(key, hash.getNumber(key), segIndex, stepIndex), stackPtr);
        result=1;
        break;
      case InterfaceReference.API_COMPONENT:
          // Resolves through the Services stored for this thread by query.
          InterfaceReference ref = hash.getReference(key, (Services) getThreadLocal());
          stack.insertElementAt(new StackItem(key, ref.getComponent(), segIndex, stepIndex), stackPtr);
          result=1;
        break;
      case InterfaceReference.API_HASH:
				{
					Object obj = hash.get(key);
					if (obj instanceof DataStub)
					{
						// Nested hashes and lists are stored as their containers, resolving stub
						// values first, so addChildren can walk them directly.
						obj = hash.getReference(key,(Services)getThreadLocal());
					}
					if (obj instanceof InterfaceReference)
					{
						obj = ((Hash)((InterfaceReference)obj).getComponent()).container; 
					}
          stack.insertElementAt(new StackItem(key, obj, segIndex, stepIndex), stackPtr);
          result=1;
        }
        break;
      case InterfaceReference.API_LIST:
      	{
      		Object o = hash.get(key);
      		if (o instanceof DataStub)
      		{
      			o = hash.getReference(key,(Services)getThreadLocal());
      		}
        	Object unwrapped = (o instanceof InterfaceReference)  
			  	? (((List)((InterfaceReference)o).getComponent()).container)
					: o; 
          stack.insertElementAt(new StackItem(key, unwrapped, segIndex, stepIndex), stackPtr);
        result=1;
        }
        break;
    }
    // 0 for types not handled here, so the caller's pointer is unchanged.
    return result;
  }
                    

  private static int addChild(int segIndex, int stepIndex, Vector stack, int stackPtr, int index, ListContainer list)
  {
    int result = 0;
    switch(list.typeOf(index))
    {
      case InterfaceReference.API_STRING:
          stack.insertElementAt(new StackItem("", list.getString(index), segIndex, stepIndex), stackPtr);
        result=1;
        break;
      case InterfaceReference.API_INTEGER:
          stack.insertElementAt(new StackItem("", list.getInteger(index), segIndex, stepIndex), stackPtr);
        result=1;
        break;
      case InterfaceReference.API_BOOL:
          stack.insertElementAt(new StackItem("", list.getBoolean(index), segIndex, stepIndex), stackPtr);
        result=1;
        break;
      case InterfaceReference.API_FLOAT:
        stack.insertElementAt(new StackItem("", list.getNumber(index), segIndex, stepIndex), stackPtr);
        result=1;
        break;
      case InterfaceReference.API_COMPONENT:
          InterfaceReference ref = list.getReference(index, (Services) getThreadLocal());
          stack.insertElementAt(new StackItem("", ref.getComponent(), segIndex, stepIndex), stackPtr);
          result=1;
        break;
      case InterfaceReference.API_HASH:
				{
					Object obj = list.get(index);
					if (obj instanceof DataStub)
					{
						obj = list.getReference(index,(Services)getThreadLocal());
					}
					if (obj instanceof InterfaceReference)
					{
						obj = ((Hash)((InterfaceReference)obj).getComponent()).container; 
					}
          stack.insertElementAt(new StackItem("", obj, segIndex, stepIndex), stackPtr);
          result=1;
        }
        break;
      case InterfaceReference.API_LIST:
      	{
      		Object o = list.get(index);
      		if (o instanceof DataStub)
      		{
      			o = list.getReference(index,(Services)getThreadLocal());
      		}
        	Object unwrapped = (o instanceof InterfaceReference)
				  	? (((List)((InterfaceReference)o).getComponent()).container)
						: o; 
          stack.insertElementAt(new StackItem("", unwrapped, segIndex, stepIndex), stackPtr);
        result=1;
        }
        break;
    }
    return result;
  }


  private static String[] parsePredicateStep(String element)
  {
    // Blank input, or input with no tokens, returns the element itself as the only token.
    String[] sTokens = new String[] { element };
    
    if ( element!=null && element.trim().length()>0 )
    {
      Vector tokens = new Vector(5);
      int len = element.length();
      boolean inString = false;
      char strChar = 0;
      StringBuffer token = new StringBuffer();
      char opPrefix = 0;
      for (int pos=0; pos<len; /* no Loop state*/ )
      {
        int nextPos = pos+1;
        char c = element.charAt(pos);
        switch (c)
        {
          case ' ':// WhiteSpace, when inString, this gets added to the buffer
            if ( inString )
            {
              token.append(c);
            }
            else if ( token.length()>0 )
            {
              tokens.addElement(token.toString());
              token = new StringBuffer();
            }
            break;
          
          case '\\': // escape sequence
            token.append(c);
            if ( inString && nextPos<len )
            {
              char next = element.charAt(nextPos);
              if ( next=='\"' || next=='\'' )
              {
                nextPos++;
                token.append(next);
              }
            }
            break;
          
          case '\'':
          case '\"': // String delimeter support
            opPrefix = 0;
            
            token.append(c);
            if ( inString )
            {
              if ( strChar==c )
              {
                if ( nextPos<len && element.charAt(nextPos)==strChar )
                {
                  // sequential double-quotes => literal double-quote
                  nextPos++;
                }
                else
                {
                  // terminate the string
                  tokens.addElement(token.toString());
                  token = new StringBuffer();
                  inString = false;
                }
              }
            }
            else
            {
              // begin the string
              strChar = c;
              inString = true;
            }
            
            break;
          
          case '!':
           if ( inString )
            {
              token.append(c);
            }
            else
            {
              // "!" only becomes part of an operator when the next non-space character is "=";
              // spaces do not reset the prefix. Otherwise it is dropped.
              opPrefix = c;
            }
            break;
          
          case '=':
            if ( inString )
            {
              token.append(c);
            }
            else 
            {             
              if ( token.length()>0 )
              {
                tokens.addElement(token.toString());
                token = new StringBuffer();
              }      
  
              if ( opPrefix==0 )
              {
                // Operators are tokens of their own: "[name = 'a b']" gives "[", "name", "=", "'a
                // b'", "]".
                tokens.addElement(new String(new char[] { c }));
              }
              else
              {
                tokens.addElement(new String(new char[] { opPrefix, c }));
              }
            }
            opPrefix = 0;
            break;
         
          case ']':
          case '[':
            opPrefix = 0;
            
            if ( inString )
            {
              token.append(c);
            }
            else
            {
              if ( token.length()>0 )
              {        
                tokens.addElement(token.toString());
                token = new StringBuffer();
              }
              char[] br = new char[] { c };
              tokens.addElement(new String(br));
            }
            break;
          default: // a normal value
            opPrefix = 0;
            token.append(c);
        }
        pos = nextPos;
      }
      if ( tokens.size() > 0 )
      {
        sTokens = new String[tokens.size()];
        for(int j=0; j< sTokens.length; j++)
        {
          sTokens[j] = (String) tokens.elementAt(j);
        }                        
      }
    }
    return sTokens;
  }


  // Recursive Xpath implementation
  private static Vector xpathQueryRC(Object current, String curName, String[][] xpathSegments, int index, Services services)
  {
    Vector results = new Vector();
    if ( index<xpathSegments.length)
    {
    	int index1 = index+1;

      String[] elements = xpathSegments[index];
      if ( elements[0].equals(".") 
        || elements[0].equals("*")
        || index1==0 && elements[0].equals(ROOT_MARKER) // Boundry check and root Name Check
        || elements[0].equals("//")
      )
      {
        // Current Item  
      }
      else if ( isPredicate(elements[0]) )
      {          
        String[] tokens = parsePredicateStep(elements[0]);
        if ( tokens!=null )
        {
        	// one of:
          //   [ Lvalue ]
          //   [ Lvalue Op Rvalue ]
          if ( tokens.length==3 )
          {
          }
        }
      }
    }
    return results;
    
  }
}
