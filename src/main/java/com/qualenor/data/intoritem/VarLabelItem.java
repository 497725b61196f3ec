/*
 * Base class for items keyed by var with a display label, synced from server XML the same way Type
 * is. parser opens storage and reads the root tag's ver. It passes each add, delete and update
 * section to the subclass hooks, then on the root end tag closes storage and raises the version
 * through setVer. The protected vector helpers give subclasses id-keyed add, replace-in-place and
 * remove on a list they supply.
 */
package com.qualenor.data.intoritem;

import com.qualenor.R;
import com.qualenor.data.Config;
import com.qualenor.data.XMLParser;
import com.qualenor.http.DownLoader;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class VarLabelItem implements DownLoader, XMLParser
{
 abstract public String getRootName();
 abstract public int getVer();
 abstract public void setVer( int ver );
 abstract protected void addField( org.xmlpull.v1.XmlPullParser parser ) throws org.xmlpull.v1.XmlPullParserException, IOException;
 abstract protected void updateField( org.xmlpull.v1.XmlPullParser parser ) throws org.xmlpull.v1.XmlPullParserException, IOException;
 abstract protected void deleteField( org.xmlpull.v1.XmlPullParser parser ) throws org.xmlpull.v1.XmlPullParserException, IOException;
 public abstract void open();
 public abstract void close();
 protected String label;
 protected String var;
 
 protected VarLabelItem()
 {}
 
 public String getID()
 {
  return var;
 }
 
 public String getLabel()
 {
  return label;
 }
 
 /**
  * Adds nothing when an item with the same var is present; a non-VarLabelItem argument that is not
  * already present throws ClassCastException at the cast.
  */
 protected void addField( Object t, Vector<VarLabelItem> items )
 {
  if( !items.contains(t) )
   items.addElement((VarLabelItem)t);
 }

 /**
  * Replaces at the same index so the list keeps its order.
  */
 protected void updateField(Object t, Vector<VarLabelItem> items ) 
 {
  if( items.contains(t) )
  {   
   final int index = items.indexOf(t);
   items.removeElementAt( index );
   items.insertElementAt( (VarLabelItem) t , index);
  }
  
 }

 protected void deleteField( Object t, Vector<VarLabelItem> items ) 
 {
  if( items.contains(t) )
   items.removeElement(t);
}
 
 public String getHint() 
 {
  return Config.getInstance().getString(R.string.STR_UPDATING_OPIONS);
 }

/**
 * Always false when this item's var is null; otherwise it compares var strings.
 */
public boolean equals(Object ob)
{
 if( var == null )
  return false;
 else if (ob instanceof VarLabelItem)
  return (((VarLabelItem) ob).var).equals(this.var);
 return false;
}

/**
 * Throws NullPointerException when var is null.
 */
public int hashCode()
{
 return var.hashCode();
}

public void parser( org.xmlpull.v1.XmlPullParser parser ) throws org.xmlpull.v1.XmlPullParserException, IOException 
{
 if ( parser == null )
  return;
 try
 {
  open();
  int eventType = parser.getEventType();
  // Defaults to 0, so a root tag without a ver attribute never raises the version.
  int ver = 0;
  while ( eventType != org.xmlpull.v1.XmlPullParser.END_DOCUMENT )
  {
    if ( eventType == org.xmlpull.v1.XmlPullParser.START_DOCUMENT )
    {
     System.out.println( "Start document" );
    }
    else if ( eventType == org.xmlpull.v1.XmlPullParser.END_DOCUMENT )
    {
     System.out.println( "End document" );
    }
    else if ( eventType == org.xmlpull.v1.XmlPullParser.START_TAG )
    {
      // The root element name comes from the subclass, which lets each kind of item read its own
      // reply.
      if( parser.getName().equals( getRootName() ) )
      {
       int size = parser.getAttributeCount();
       for( int i = 0; i < size; i++ )
       {
        if( parser.getAttributeName(i).equals("ver"))
         ver = Integer.parseInt(parser.getAttributeValue(i));
       } 
      }
      else if( parser.getName().equals( "add" ) )
      {
       addField(parser);
      }
      else if( parser.getName().equals( "delete" ) )
      {
       deleteField(parser);
      }
      else if( parser.getName().equals( "update" ) )
      {
       updateField(parser);
      }
    }
    else if ( eventType == org.xmlpull.v1.XmlPullParser.END_TAG )
    {
      if( parser.getName().equals( getRootName() ) )
      {
       // Reached only on the root end tag; if an exception is swallowed below, close and setVer
       // are both skipped.
       close();
       if( ver > getVer() )
       {
        setVer(ver);
       }
       break;
      }
      else
      {
       System.out.println( parser.getName() );
      }
    }    
    else if ( eventType == org.xmlpull.v1.XmlPullParser.TEXT )
    {
      System.out.println( parser.getText() );
    }
    eventType = parser.next();
  }
 }
 catch (IOException e) 
 {
 }
 catch (org.xmlpull.v1.XmlPullParserException e)
 {
 }
}
}
