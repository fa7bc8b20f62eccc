/*
 * Holds one parse event as an int type code and its text. getItems throws in this class, so
 * getItemCount works only where a subtype overrides getItems.
 */
package unnamed;

import java.util.Vector;

public class ParseEvent 
{
    int type;
    int position = -1;
    String text;

    public ParseEvent(int type, String text ){
        this.type = type;
        this.text = text;
    }
    
    public int getType(){
        return this.type;
    }
    public int getItemCount(){
        Vector items = getItems();
        // A null item list counts as zero items.
        return items==null?0:items.size();
    }
    public Vector getItems(){
        throw new RuntimeException("Method not supported for the given event type!");
    }
    public String getData(){
        return null;
    }
    public String getText(){
        return text;
    }
    public String toString(){
        return "ParseEvent type="+type+" text='"+text+"'";
    }
}
