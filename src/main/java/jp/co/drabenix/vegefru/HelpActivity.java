/*
 * A full-screen tutorial that shows six images in a Gallery inside a FixedAspectLayout and turns
 * pages with its own swipe handling. A touch listener records the x of each press and compares it
 * with the release point, moves the page index one step and clamps it to the images, then selects
 * that page. The close button is shown only once the index reaches the last page, and tapping it
 * finishes the activity.
 */
package jp.co.drabenix.vegefru;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;

//Definition of the Activity class
public class HelpActivity extends Activity implements AdapterView.OnItemSelectedListener,View.OnTouchListener,View.OnClickListener
{
	private Button btnClose;
	/**
	 * Page index kept by onTouch; it only changes through onTouch and always stays within 0 to
	 * getCount()−1.
	 */
	private int curPage = 0;
	private float lastTouchX;
	private float currentX;
	/**
	 * The six pages in order; the close-button check in onTouch assumes the last one is at index
	 * 5.
	 */
	private Integer[] mThumbIds = {
        R.drawable.tuto_bg01,R.drawable.tuto_bg02,R.drawable.tuto_bg03,
        R.drawable.tuto_bg04,R.drawable.tuto_bg05,R.drawable.tuto_bg06
    };

	// Function called by the "create" event
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	// Wrapping the inflated layout keeps the tutorial at a fixed 3:2 shape on any screen.
    	FixedAspectLayout rootLayout = new FixedAspectLayout(this);
    	setContentView(rootLayout);
		
    	LayoutInflater inflater = getLayoutInflater();
    	View view = inflater.inflate(R.layout.help, null);
    	rootLayout.addView(view);
    	
		Gallery gallery = (Gallery) rootLayout.findViewById(R.id.gallery);
	    gallery.setAdapter(new ImageAdapter(this));
	    gallery.setOnItemSelectedListener(this);
	    gallery.setOnTouchListener(this);
	    
	    btnClose = (Button)rootLayout.findViewById(R.id.tuto_btn1);
		btnClose.setOnClickListener(this);
		// Hidden until the last page is reached.
		btnClose.setVisibility(View.INVISIBLE);
	}
	public class ImageAdapter extends BaseAdapter {
	    public ImageAdapter(Context c) {
	        mContext = c;
	    }
	
	    public int getCount() {
	        return mThumbIds.length;
	    }
	
	    public Object getItem(int position) {
	        return position;
	    }
	
	    public long getItemId(int position) {
	        return position;
	    }

	    /**
	     * Builds a new ImageView for each position, sized to fill the Gallery cell.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ImageView imageView = new ImageView(mContext);
	        imageView.setImageResource(mThumbIds[position]);
	        imageView.setAdjustViewBounds(true);
	        imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	        return imageView;
	    }

	    private Context mContext;
	}

	public void onItemSelected(AdapterView parent, View v, int position, long id) {

	}

	public void onNothingSelected(AdapterView parent) {

	}
    public boolean onTouch(View v, MotionEvent event){

		Gallery gallery = (Gallery) findViewById(R.id.gallery);
		
	// Always returning true consumes the events, so the Gallery's own scroll and fling never run
	// and pages change only through setSelection below.
	switch (event.getAction()) {
	case MotionEvent.ACTION_DOWN:
		this.lastTouchX = event.getX();
		break;
	case MotionEvent.ACTION_MOVE:
		break;
	case MotionEvent.ACTION_UP:

		// Only the press and release points count; moves in between are ignored.
		this.currentX = event.getX();

		// A finger that ends to the right of where it started goes back a page; one that ends to
		// the left goes forward. A tap with no horizontal travel changes nothing.
		if(this.lastTouchX < this.currentX){
			// left <-
			this.curPage--;
			if (curPage < 0){
			    this.curPage = 0;
			}
			gallery.setSelection(this.curPage, true);
		}
		if(this.lastTouchX > this.currentX){
			// right ->
			this.curPage++;
			// Forward swipes clamp at the last index: from page 5 of 6, one more swipe stays on 5.
			if ((gallery.getCount()-1) < this.curPage){
			    this.curPage = gallery.getCount()-1;
			}
			gallery.setSelection(this.curPage, true);
		}

		// the close button is shown only on the last page
		if(this.curPage < 5){
		    // Any page before the sixth hides the button again, so going back from the last page
		    // removes it.
		    btnClose.setVisibility(View.INVISIBLE);
		}
		else{
		    btnClose.setVisibility(View.VISIBLE);
		}
		
		break;
	}

	return true; }
	// Closes the tutorial when the close button is tapped
    public void onClick(View target)
	{
		if (target == this.btnClose)
		{
            finish();
		}
	}
}
