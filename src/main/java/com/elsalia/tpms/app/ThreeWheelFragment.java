/*
 * Shows live tire status for one vehicle on three wheel slots from the fragment_wheel_3_1 layout,
 * pairing each slot with the tire whose Location is the slot index plus one. initViews fills two
 * parallel lists of slot views and labels, tags each slot with its matched tire, then creates a
 * TireStatusHandler over those lists and registers it with the host activity. refreshView repeats
 * the matching, feeding stored readings through the handler when a slot keeps the same serial and
 * clearing the slot when the tire changed or is absent. checkReady stops and discards the handler,
 * after which refreshView registers null and sends no messages.
 */
package com.elsalia.tpms.app;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elsalia.tpms.utility.BaseFragment;
import com.elsalia.tpms.utility.PreferenceStore;
import com.elsalia.tpms.utility.TireStatusHandler;
import com.elsalia.tpms.utility.WebServiceDO;
import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;
import com.elsalia.tpms.utility.WebServiceDO.TireElementDO;

import java.util.ArrayList;

public class ThreeWheelFragment extends BaseFragment 
{
	/**
	 * Index i is the slot for Location i + 1; the view tag stores the bound TireElementDO, or null
	 * for an empty slot.
	 */
	private ArrayList<View> wheelViews;
	/**
	 * Same order as wheelViews; both lists are handed to the handler together.
	 */
	private ArrayList<TextView> wheelLabels;
	private String deviceId = "";
	/**
	 * Set in initViews, cleared by checkReady; refreshView tolerates the null state.
	 */
	private TireStatusHandler tireHandler = null;

	/**
	 * Stores the car in the arguments so Android restores it with the fragment, and removes every
	 * tire serial from PreferenceStore so no earlier readings carry over.
	 */
	public static ThreeWheelFragment newInstance( WebServiceDO.CarElementDO c )
	{
		ThreeWheelFragment f = new ThreeWheelFragment();

		Bundle b = new Bundle();
		b.putSerializable( "BUNDLE_CAR_ELEMENT_DO", c );
		f.setArguments( b );
		
		PreferenceStore p = PreferenceStore.getInstance( f.getActivity() );
		for( TireElementDO element : c.TireList )
		{
			p.removeKey( element.SerialNumber );
		}
		return f;
	}

	@Override
	protected void refreshView()
	{
		View v;
		TextView number;
		TextView label;
		TireElementDO el;
		boolean found;

		final CarElementDO c = (CarElementDO) getArguments().getSerializable( "BUNDLE_CAR_ELEMENT_DO" );
		
		PreferenceStore p = PreferenceStore.getInstance( mainActivity );

		// Match each wheel slot with the tire mounted at its location
		for( int i = 0; i < this.wheelViews.size(); i++ )
		{
			found = false;
			
			for (TireElementDO element : c.TireList) 
			{
				// Locations start at 1, so Location 3 maps to index 2; the first matching tire
				// wins because of the break.
				if( i != ( element.Location - 1 ) )
				{
					continue;
				}
				el = element;
				
				found = true;
   
				v = this.wheelViews.get( i );
				number = (TextView) v.findViewById( R.id.tvNo );
				number.setText( String.format( "%02d" , ( i + 1 ) ) );
				label = this.wheelLabels.get( i );
				label.setText( String.format( "%02d" , ( i + 1 ) ) );
	             
				// Only slots bound on an earlier pass have a tag; a fresh match on an untagged
				// slot just gets tagged below.
				if( this.wheelViews.get( i ).getTag() != null )
				{
					if( ( (TireElementDO) this.wheelViews.get( i ).getTag() ).SerialNumber.equals( el.SerialNumber ) )
					{
						// Sends what = 1 with the stored data for this serial; dispatchMessage
						// runs the handling synchronously on this thread.
						Message msg = new Message();
						msg.what = 1;
						msg.obj = p.getTireData( el.SerialNumber );
						// tireHandler is null after checkReady, so nothing is sent then.
						if( this.tireHandler != null )
						{
							this.tireHandler.dispatchMessage( msg );
						}
					}
					else if( ! ( (TireElementDO) this.wheelViews.get( i ).getTag() ).SerialNumber.equals( el.SerialNumber ) )
					{
						// The serial changed, so the slot's previous readings are cleared.
						this.resetTireViews( this.wheelViews.get( i ), this.wheelLabels.get( i ) );
					}
					else
					{
						found = false;
					}
				}

				// Stored so the next refresh can tell whether this tire is still mounted here.
				this.wheelViews.get( i ).setTag( el );

				break;
			}
			
			// Covers slots with no tire at their location: cleared, shown as "?" and untagged.
			if( ! found )
			{
				this.resetTireViews( this.wheelViews.get(i) , this.wheelLabels.get(i) );
				number = (TextView) this.wheelViews.get( i ).findViewById( R.id.tvNo );
				number.setText( "?" );
				label = this.wheelLabels.get( i );
				label.setText( "?" );
	             
				this.wheelViews.get( i ).setTag( null );
			}
		}
		// Registered again on each refresh so the settings button always opens settings for this
		// car.
		mainActivity.setSettingClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View clicked)
			{
				SettingFragment f = SettingFragment.newInstance( c );
				showFragment( f );	
			}
		});
		this.deviceId = c.DeviceId;
		mainActivity.setTitleText( this.deviceId );
		// The handler may already be null here if checkReady ran first.
		mainActivity.setMessageHandler( this.tireHandler );

		mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		mainActivity.setIllustration(R.drawable.illustration_2, "f8fadf9a-3d5d-4876-92f9-8cd89a1894e0" );

	}

	@Override
	protected boolean checkReady()
	{
		if( this.tireHandler != null)
		{
			// The timer is cancelled first, because after the field is nulled nothing here can
			// reach it.
			this.tireHandler.cancelTimer();
			this.tireHandler = null;
		}
		// Result is false on both paths.
		return false;
	}

	@Override
	protected void initViews(View view )
	{
		final CarElementDO c = (CarElementDO) getArguments().getSerializable( "BUNDLE_CAR_ELEMENT_DO" );
		this.wheelViews = new ArrayList<View>();
		this.wheelLabels = new ArrayList<TextView>();
		View v;
		TextView number;
		TextView label;
		
		// Number text sits inside each included slot view, labels are found in the fragment
		// layout; all start as "?" with color filters removed.
		v = (View) view.findViewById( R.id.icl1 );
		number = (TextView) v.findViewById( R.id.tvNo );
		label = (TextView) view.findViewById( R.id.tvWheel01 );
		number.setText( "?" );
		number.getBackground().clearColorFilter();
		label.setText( "?" );
		label.getBackground().clearColorFilter();
		
		this.wheelViews.add( v );
		this.wheelLabels.add( label );

		v = (View) view.findViewById( R.id.icl2 );
		number = (TextView) v.findViewById( R.id.tvNo );
		label = (TextView) view.findViewById( R.id.tvWheel02 );
		number.setText( "?" );
		number.getBackground().clearColorFilter();
		label.setText( "?" );
		label.getBackground().clearColorFilter();
		
		this.wheelViews.add( v );
		this.wheelLabels.add( label );

		v = (View) view.findViewById( R.id.icl3 );
		number = (TextView) v.findViewById( R.id.tvNo );

		label = (TextView) view.findViewById( R.id.tvWheel03 );
		number.setText( "?" );
		number.getBackground().clearColorFilter();
		label.setText( "?" );
		label.getBackground().clearColorFilter();
		
		this.wheelViews.add( v );
		this.wheelLabels.add( label );

		mainActivity.setSettingClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View clicked )
			{
				SettingFragment f = SettingFragment.newInstance( c );
				showFragment( f );
			}
		});

		// Non-matching tires set the slot to "?" and untagged, and a later match overwrites that
		// and stops, e.g. with Locations 2 then 1, slot 0 is first blanked, then bound to the
		// second tire as "01".
		for( int i = 0; i < this.wheelViews.size(); i++ )
		{
			for( TireElementDO element : c.TireList )
			{
				if( i != ( element.Location - 1 ) )
				{
					wheelViews.get( i ).setTag( null );
					number = (TextView) this.wheelViews.get( i ).findViewById( R.id.tvNo );
					number.setText( "?" );
					label = this.wheelLabels.get( i );
					label.setText( "?" );
					continue;
				}

				this.wheelViews.get( i ).setTag( element );

				v = this.wheelViews.get( i );
				number = (TextView) v.findViewById( R.id.tvNo );
				number.setText( String.format( "%02d" , ( i + 1 ) ) );
				label = this.wheelLabels.get( i );
				label.setText( String.format( "%02d" , ( i + 1 ) ) );
				break;
			}
		}
		this.deviceId = c.DeviceId;

		// Receives the finished, tagged lists, so its updates land on these slot views.
		this.tireHandler = new TireStatusHandler( mainActivity , this.wheelViews , this.wheelLabels , c );

		mainActivity.setTitleText( this.deviceId );
		mainActivity.setMessageHandler( this.tireHandler );
	}
	
	@Override
	protected View createContentView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// Inflated without a parent, ignoring the inflater and container arguments; orientation
		// follows the sensor.
		View v = LayoutInflater.from( mainActivity ).inflate( R.layout.fragment_wheel_3_1 , null );
		
		mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		return v;
	}
}
