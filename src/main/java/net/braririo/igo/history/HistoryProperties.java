package net.braririo.igo.history;

import android.util.Log;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.braririo.igo.history.props.Annotation;
import net.braririo.igo.history.props.GameInfo;
import net.braririo.igo.history.props.GameInfoText;
import net.braririo.igo.history.sgf.SgfReader;

/**
 * Holds raw SGF text until the first read, then parses it once into a map keyed by type. At most
 * one property is kept per type.
 */
public class HistoryProperties implements Iterable<Property>, Serializable {
	
    private static final long serialVersionUID = -2802887494319587163L;
    
    StringBuilder mRaw;
	/**
	 * Transient; a deserialized copy rebuilds the map from mRaw on first access.
	 */
	transient HashMap<Property.Type, Property> mProps;
	
	public HistoryProperties() {
	}
	
    public HistoryProperties(String raw) {
        this.mRaw = new StringBuilder(raw);
	}
	
	public final void append(int[] codePoints, int count) {
	    this.append(codePoints, 0, count);
	}
	
	/**
	 * Input is Unicode code points, not chars. The first append creates the raw buffer.
	 */
	public final void append(int[] codePoints, int offset, int count) {
	    if (mRaw == null)
	        mRaw = new StringBuilder();
	    
	    this.mRaw.append(new String(codePoints, offset, count));
	}
	
    /**
     * Every accessor calls this first. After the first call the map exists and mRaw is null, so
     * later calls do nothing.
     */
    private synchronized void build() {
	    if (mProps == null)
	        mProps = new HashMap<Property.Type, Property>();
	    
        if (mRaw != null) {
            try {
                SgfReader.Tokenizer tokens = 
                    new SgfReader.Tokenizer(mRaw);

                final String raw = mRaw.toString();
                // Clearing mRaw before parsing means any build() reached again through this object
                // while parsing returns without parsing twice.
                mRaw = null; // to allow reclamation
                
                // parse the raw sgf text into properties
                int result = SgfReader.parseProperties(tokens, this);
                // A positive result is only logged. The map is not cleared, so properties added
                // before the failure stay.
                if (result > 0) {
                    Log.w("igo", "Couldn't build properties for: " + raw);
                    
                }

            } catch (IOException e) {
                Log.e("igo", "IOException parsing properties", e);
            } 
                
        } // end if mRaw != null
    }
	
	/**
	 * Returns the property of the specified type, if available,
	 *  or else null
	 *  
	 * @param type
	 * @return
	 */
	public Property get(Property.Type type) {
	    build();
	    
		return mProps.get(type);
	}
    	
    /**
     * Returns all the annotations for this node
     * @return
     */
    public List<Annotation> getAnnotations() {
        build();
        
        List<Annotation> annotations = new LinkedList<Annotation>();
        for (Property prop : mProps.values()) {
            if (prop instanceof Annotation)
                annotations.add((Annotation)prop);
        }
        
        return annotations;
    }
	
	/**
	 * Returns the GameInfo property associated with
	 *  the given type, if available, or else 
	 *  returns null
	 *  
	 * @param type The GameInfo property type
	 * @return 
	 */
	public GameInfo getInfo(Property.Type type) {
		build();
		
		// The cast throws ClassCastException if the stored property for this type is not a
		// GameInfo.
		return (GameInfo)mProps.get(type);
	}
	
	/**
	 * Returns the text-based value of the given GameInfo property,
	 *  if available, or else null
	 *  
	 * @param type The GameInfo property type
	 * @return 
	 */
	public String getText(Property.Type type) {
		build();
		
		return mProps.containsKey(type) ? 
				((GameInfoText)mProps.get(type)).getValue() : 
					null;
	}
	
	/**
	 * This calls merge to make sure the
	 *  property is merged appropriately if 
	 *  an existing property is present.
	 *  
	 * @param prop
	 */
	public void add(Property prop) {
	    this.merge(prop);
	}
	
	public boolean has(Property.Type type) {
	    build();
	    return mProps.containsKey(type);
	}
	
	@Override
	public Iterator<Property> iterator() {
	    build();
		return mProps.values().iterator();
	}
	
	public void merge(Property prop) {
		build();
		
	    if (mProps.containsKey(prop.getType())) {
	        // The new property replaces the old one in the map, and the old value is then merged
	        // into it. The stored instance is always the new one.
	        final Property old = mProps.put(prop.getType(), prop);
	        if (old != null)
                prop.merge(old);
        }
        else
            mProps.put(prop.getType(), prop);
	}
	
	public void remove(Property.Type type) {
		build();
		
		mProps.remove(type);
	}
	
	public int size() {
	    build();
        return mProps.size();
    }

    @Override
    public String toString() {
        String result;
        // Before parsing, the raw text is returned unchanged. After parsing, property strings are
        // joined in HashMap order, not insertion order.
        if ((mProps == null || mProps.isEmpty()) && mRaw != null)
            result = mRaw.toString();
        else if (mProps != null) {
            StringBuilder builder = new StringBuilder();
            for (Property p : mProps.values())
                p.write(builder);
            result = builder.toString();
        }
        else
            result = "";
        return result;
    }

    /**
     * Override writeObject so we can record
     *  the properties as raw text, since
     *  the parsed map is transient
     * @param oos
     * @throws IOException 
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // The parsed map is transient, so its text form is copied into mRaw to be the serialized
        // state. The live object gets its own mRaw back, so it is not parsed into its map again.
        final StringBuilder raw = mRaw;
        mRaw = new StringBuilder(toString());
        oos.defaultWriteObject();
        mRaw = raw;
    }
	
}
