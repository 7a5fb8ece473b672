/*
 * Fills each list row with one device object's name and zero-padded instance number, and appends
 * its value when GetData.values_present is set. A ViewHolder kept in the row view's tag lets
 * recycled rows skip findViewById.
 */
package android_serialport_api.gcop_optimizer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;


public class CustomListViewAdapter extends ArrayAdapter<Bacnet_GCOP.tdevice_objects> {

	Context context;

	public CustomListViewAdapter (Context context, int resourceId, List<Bacnet_GCOP.tdevice_objects> items) {
		super(context, resourceId, items);
		this.context = context;
	}

	/*private view holder class*/
	private class ViewHolder {
		/**
		 * Holds the two TextViews so their lookup runs only when a row is first inflated.
		 */
		TextView  nameVar, instanceVar;		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		Bacnet_GCOP.tdevice_objects rowItem = getItem(position);
		String namev = "";		
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A null convertView means there is no row to recycle, so one is inflated and its holder
		// is built and stored with setTag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item, null);
			holder = new ViewHolder();			
			holder.nameVar = (TextView) convertView.findViewById(R.id.nameVar);
			holder.instanceVar = (TextView) convertView.findViewById(R.id.instanceVar);
			convertView.setTag(holder); 		
		} else {
			holder = (ViewHolder) convertView.getTag();
		}		
		// The static flag is read on every getView call, so a change only shows on rows drawn
		// afterwards.
		if (GetData.values_present) {
			namev = rowItem.namevar+" ->SV: "+rowItem.values;
		}
		else
		{
			namev = rowItem.namevar;
		}
		holder.nameVar.setText(namev);		
		// Pads to five digits, so objint 42 shows as "00042"; numbers wider than five digits print
		// in full.
		holder.instanceVar.setText(String.format("%05d", rowItem.objint));
		return convertView;
	}

}
