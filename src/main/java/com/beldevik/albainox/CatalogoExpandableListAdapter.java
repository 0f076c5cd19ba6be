/*
 * Feeds an ExpandableListView from two parallel lists. grupos has one Familia per group row, and
 * familias holds, at the same index, that group's child Familia entries. Group and child ids are
 * their positions. Every row view is inflated new, and group rows show an icon that reflects
 * whether the group is open.
 */
package com.beldevik.albainox;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CatalogoExpandableListAdapter extends BaseExpandableListAdapter {

    private ArrayList<Familia> grupos;
    /**
     * Must have one inner list per entry in grupos, even if it is empty. getChildrenCount and
     * getChild index it by group position.
     */
    private ArrayList<ArrayList<Familia>> familias;
    Context context;

    public CatalogoExpandableListAdapter(Context context, ArrayList<Familia> grupos,
                                         ArrayList<ArrayList<Familia>> familias) {
        this.grupos = grupos;
        this.familias = familias;
        this.context = context;
    }

    @Override
    public Familia getChild(int groupPosition, int childPosition) {
        return familias.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are only positions. hasStableIds returning true holds only while this adapter's
        // lists stay unchanged, and Catalogo builds a new adapter for each reload.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        // convertView is ignored, so a fresh row is inflated on every call.
        View view = View.inflate(context, R.layout.subfamilia_elemento, null);
        TextView text = (TextView) view.findViewById(R.id.textFamilia);
        text.setText(familias.get(groupPosition).get(childPosition).getNombre());

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return familias.get(groupPosition).size();
    }

    @Override
    public Familia getGroup(int groupPosition) {
        return grupos.get(groupPosition);
    }


    @Override
    public int getGroupCount() {
        return grupos.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        View view = View.inflate(context, R.layout.familia_elemento, null);
        TextView text = (TextView) view.findViewById(R.id.textCategoria);
        text.setText(grupos.get(groupPosition).getNombre());
        ImageView img = (ImageView) view.findViewById(R.id.iconoCategoria);
        // An open group shows the collapse icon and a closed group shows the expand icon, so the
        // icon signals what a tap will do.
        if (isExpanded) {
            img.setImageResource(R.drawable.ic_action_collapse);
        } else {
            img.setImageResource(R.drawable.ic_action_expand);
        }
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets child taps reach the OnChildClickListener that Catalogo registers.
        return true;
    }

}
