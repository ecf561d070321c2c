/*
 * Loads tube configurations, one per text line, into this list and sorts them by id, ignoring
 * case; lines that fail ConfigTubes.initialize are skipped. Lookups scan in that sorted order and
 * return the first match by values or by id, or collect every match by values.
 */
package it.solvanor.library;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ConfigTubesManager extends ArrayList<ConfigTubes> {

	public boolean LoadFile( InputStream is ) {
		BufferedReader br;
		try {
			InputStreamReader isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
			String str;
			while( (str = br.readLine()) != null ) {
				ConfigTubes ct = new ConfigTubes();
				if( ct.initialize(str) ) {
					this.add(ct);
				}
					
			}
			br.close();
			isr.close();
			is.close();
		} catch (IOException e) {
			// On a read error the method returns false without sorting, and entries already added
			// stay in the list.
			return false;
		}
		Collections.sort(this,  new Comparator<ConfigTubes>() {
		    public int compare(ConfigTubes ct1, ConfigTubes ct2) {
		        return ct1.getId().compareToIgnoreCase(ct2.getId());
		    }
		});
		return true;
	}
	
	public ConfigTubes searchConfigTubes( ConfigTubes ct ) {
		for( ConfigTubes v : this ) {
			if( v.compare(ct) )
				return v;
		}
		return null;
	}
	
	public void searchConfigTubesArray( ConfigTubes ct, ConfigTubesManager ctm ) {
		for( ConfigTubes v : this ) {
			if( v.compare(ct) )
				ctm.add(v);
		}
	}
	
	public ConfigTubes searchConfigTubes( String id ) {
		for( ConfigTubes v : this ) {
			if( v.getId().compareToIgnoreCase(id) == 0 )
				return v;
		}
		return null;
	}

}
