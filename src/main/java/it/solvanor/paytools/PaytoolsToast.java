/*
 * Shows a custom toast built from R.layout.toast, with the message text and an icon chosen by
 * level, centred vertically.
 */
package it.solvanor.paytools;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class PaytoolsToast {

     /**
      * Passes duration 0, which is Toast.LENGTH_SHORT.
      */
     public static void  show( Activity activity, String msg, int level )  {
         show( activity, msg, level, 0 );
     }

     /**
      * Levels outside 0 to 3 keep whatever image the layout defines, and duration goes straight to
      * setDuration. A new toast is built and shown at once on every call.
      */
     public static void  show( Activity activity, String msg, int level, int duration )  {
       
     	LayoutInflater inflater = activity.getLayoutInflater();
        
     	View layout = inflater.inflate( R.layout.toast, (ViewGroup) activity.findViewById(R.id.toast_layout_root) );

        TextView text       = (TextView) layout.findViewById(R.id.text);
        text.setText( msg );
        
        ImageView   image   = (ImageView) layout.findViewById(R.id.image);
         
        // Levels: 0 ok, 1 error, 2 info, 3 warning
        if ( level == 0 ) 
        	image.setImageResource( R.drawable.ok );

        if ( level == 1 ) 
        	image.setImageResource( R.drawable.error );

        if ( level == 2 ) 
        	image.setImageResource( R.drawable.info );
        
        if ( level == 3 ) 
        	image.setImageResource( R.drawable.warning_small );
        
        Toast toast = new Toast( activity );

        toast.setGravity( Gravity.CENTER_VERTICAL, 0, 0 );
        toast.setDuration( duration );
        toast.setView( layout );
        
        toast.show();
     } 
}
