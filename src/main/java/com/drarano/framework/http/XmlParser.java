/*
 * Turns an XML string into nested HashMaps, ArrayLists and Strings. parseXml parses the text with
 * DOM and hands the root's children to parseNodes, which walks them depth first and, for each
 * element, calls appendValue to merge its name and converted content into the value built so far.
 * The result is kept in the resultMap field, so one instance holds the latest parse and calls are
 * not independent.
 */
package com.drarano.framework.http;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlParser
{
	private HashMap<String, Object> resultMap;
    private ArrayList<String> nameList;
	
	/**
	 * Converts one level of sibling nodes and recurses into element children. An element with no
	 * children contributes null, and a text node sets the result to its string, replacing whatever
	 * earlier siblings built. For <a>1</a> the inner call returns "1" and the outer call returns
	 * {a=1}.
	 */
	private Object parseNodes(NodeList nodeList)
	{
		Object result = null;
		int nodeCount = 0;
		
        if (nodeList != null)
        {
        	try
        	{
    	        nodeCount = nodeList.getLength();
    	        for (int i = 0; i < nodeCount; i++)
    	        {
    	            Node n = nodeList.item(i);
    	            if(n != null)
    	            {
    	                short nodeType = n.getNodeType();
    	                String name = n.getNodeName();
    	                String value = n.getNodeValue();
    	                if (nodeType == Node.ELEMENT_NODE)
    	                {
    	                    Object obj = null;
    	                    if (n.hasChildNodes())
    	                    {    	                    	
    	                        obj = parseNodes(n.getChildNodes());
    	                    }    	                    
    	                    result = appendValue(result, name, obj);    	                    
    	                }    
    	                else if (nodeType == Node.TEXT_NODE)
    	                {    	                    
    	                    result = value;    
    	                }
    	            }
    	       } 
            } catch(Exception e){}
        }
         
        return result;
	}
	
	/**
	 * Merges one named value into the running result. A null result starts a map. A map takes the
	 * name unless that name is already present with a non-null value. A list gets a new
	 * single-entry map. Any other type, such as a String left by a text node, is returned
	 * unchanged and the element is dropped.
	 */
	private Object appendValue(Object resultObj, String name, Object obj)
	{
		Object rootObject = resultObj;
		Object listObj = null;
		Object existObj = null;
		HashMap<String, Object> elemHashMap = null;
		
		try{
	        if (rootObject == null)
	        {    	        
	        	elemHashMap = new HashMap<String, Object>();
	        	elemHashMap.put(name, obj);    	        
	        	rootObject = elemHashMap;
	        }
	        else if (HashMap.class.isInstance(rootObject))
	        {
	        	elemHashMap = (HashMap<String, Object>)rootObject;
	            
	            existObj = elemHashMap.get(name);
	            if (existObj == null)
	            {
	                elemHashMap.put(name, obj);
	            }
	            else
	            {
	                // a repeated name turns the value into a list of single-entry maps
	                listObj = new ArrayList<HashMap<String, Object>>();
	                elemHashMap = new HashMap<String, Object>();
	                elemHashMap.put(name, existObj);
	                ((ArrayList<HashMap<String, Object>>)listObj).add(elemHashMap);
	                elemHashMap = new HashMap<String, Object>();
	                elemHashMap.put(name, obj);
	                ((ArrayList<HashMap<String, Object>>)listObj).add(elemHashMap); 
	                // Example: after <a>1</a><a>2</a> the result becomes [{a=1},{a=2}], and a
	                // later <b>3</b> is appended to that list as {b=3}.
	                rootObject = listObj;
	            }
	        }
	        else if (ArrayList.class.isInstance(rootObject))
	        {
	            listObj = (ArrayList<HashMap<String, Object>>)rootObject;
	            elemHashMap = new HashMap<String, Object>();
	            elemHashMap.put(name, obj);
	            ((ArrayList<HashMap<String, Object>>)listObj).add(elemHashMap);
	        }
	        
		} catch (Exception e){}
		
        return rootObject;
	}
	
	/**
	 * 解析XML格式字符串
	 * @param info 需要解析的字符串
	 * @return HashMap
	 * @see HashMap
	 */
	public HashMap<String, Object> parseXml(String info)
	{
		Document dom = null;
		Element root = null;
		DocumentBuilderFactory factory = null;
		
	    try
        {
	    	 factory = DocumentBuilderFactory.newInstance();
	    	 // do not resolve external entities where the parser supports it
	    	 try { factory.setFeature("http://xml.org/sax/features/external-general-entities", false); } catch (ParserConfigurationException e) {}
	    	 try { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); } catch (ParserConfigurationException e) {}
	    	 dom = factory.newDocumentBuilder().parse(new InputSource(new StringReader(info)));
	    }
        catch(ParserConfigurationException e1)
        {
            e1.printStackTrace();
        }
        catch(SAXException e2)
        {
            e2.printStackTrace();
        }
        catch(IOException e3)
        {
            e3.printStackTrace();
        }
	    
	    // When parsing failed or the root has no children, resultMap is not reset, so the method
	    // returns the value from an earlier call, or null on the first call.
	    if (dom != null)
	    {
	    	root = dom.getDocumentElement();
		    if (root != null && root.hasChildNodes())
        	{
		    	String rootName = root.getTagName();
        		nameList = new ArrayList<String>();
        		resultMap = new HashMap<String, Object>();
        		Object valueObj = parseNodes(root.getChildNodes());
        		
        		// The whole tree sits under the root tag name, e.g. <r><a>1</a></r> gives
        		// {r={a=1}}.
        		resultMap.put(rootName, valueObj);
        	}    
	    }    
	    
		return resultMap;
	}
}
