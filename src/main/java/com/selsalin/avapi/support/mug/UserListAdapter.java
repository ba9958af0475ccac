/*
 * Feeds a list view from two static lists in MugDatabase, confirmed users first and pending users
 * after them. Each row shows the description, marked with the "me" text when its subaddress equals
 * MugDatabase.curr_user_idx, plus an enable checkbox. Ticking the checkbox changes the user in
 * place and sends a ModifyUserCmd as JSON on the admin channel of the tunnel.
 */
package com.selsalin.avapi.support.mug;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.selsalin.avapi.support.SelsalinTunnel;
import com.selsalin.avapi.support.mug.cmd.ModifyUserCmd;
import com.selsalin.avapi.support.mug.cmd.MugAdmCommand;
import com.selsalin.core.SelsalinEngine;
import com.selsalin.remotevip.R;

public class UserListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;

    public UserListAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public int getCount() {
        // The count is the sum of both lists; positions from 0 to userList.size()-1 map to
        // confirmed users, and the rest map to pending users.
        return MugDatabase.userList.size() + MugDatabase.pending_userList.size();
    }

    @Override
    public MugUser getItem(int position) {
    	// With 3 users and 2 pending ones, position 4 becomes 4-3=1 and returns the second pending
    	// user, while position 5 gives 2 and returns null.
    	MugUser user = null;
    	
        if( position < MugDatabase.userList.size() )
        	user = MugDatabase.userList.get(position);
        else {
        	
        	position -= MugDatabase.userList.size();
        	if( position < MugDatabase.pending_userList.size() )
        		user = MugDatabase.pending_userList.get(position);
        	
        }
        
        return user;
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so it changes when the lists change.
        return position;
    }
    
    
    /**
     * Caches the row's child views in the cell tag so recycled cells skip the findViewById
     * lookups.
     */
    static private class ViewHolder {
    	TextView descr, subaddr;
    	CheckBox enabled;
    }
    
    @Override
    public View getView(int index, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder holder;

        // Inflate the view only when the cell isn't re-used
        if (null == v) {
        	
        	v = mInflater.inflate(R.layout.user_cell, parent, false);

            holder = new ViewHolder();
            holder.descr = (TextView) v.findViewById(R.id.queue_item_descr);
            holder.subaddr = (TextView) v.findViewById(R.id.queue_item_subaddr);
            holder.enabled = (CheckBox) v.findViewById(R.id.user_enabled);
            
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        
        final MugUser item = getItem(index);

        // Compares against the subaddress rather than the list index.
        if( MugDatabase.curr_user_idx == item.apt_subaddr )
        	holder.descr.setText( item.descr + " (" + mContext.getResources().getString(R.string.mug_me) + ")" );
        else
        	holder.descr.setText( item.descr );
        
        // the recycled cell still carries the listener of the previous user
        holder.enabled.setOnCheckedChangeListener(null);
        
        // Pending rows get a disabled, unchecked checkbox, whatever the recycled cell showed.
        if( item.pending ) {

        	holder.enabled.setEnabled(false);
        	// The listener was removed above, so this setChecked sends no command.
        	holder.enabled.setChecked(false);
        	holder.subaddr.setText(R.string.mug_pending);
        	
        } else {
        
        	holder.enabled.setEnabled(true);
        	// Restores the stored state silently, again without sending a command.
        	holder.enabled.setChecked( item.enabled );
        	holder.subaddr.setText(mContext.getResources().getString(R.string.subaddress) + item.apt_subaddr);
        	
        }
        
        holder.enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {

				// Changes the shared MugUser object in the MugDatabase list, so a redraw shows the
				// new state before any reply arrives.
				item.enabled = isChecked;
				
		    	// Sends the user's full fields together with the new enabled flag.
		    	ModifyUserCmd myCmd = new ModifyUserCmd(item.index, isChecked, item.descr, item.apt_subaddr);
		    	MugAdmCommand mugCmd = new MugAdmCommand(myCmd);
		    	String cmd = mugCmd.toJsonString();
		    	
		    	// channel 1: MUG admin channel
		    	int ret = SelsalinEngine.getInstance().getTunnelHandler().nativeSendChannelCommand(SelsalinTunnel.UADM_CHANNEL, cmd);
		    	
				Log.i("SelsalinMUG", "[MUG] Message sent - ret:" + ret);
			}
		});
        	
        return v;
    }
}
