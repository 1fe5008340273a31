/*
 * Builds a three-level FAQ list from resource arrays, with section headers, the questions under
 * each header and the answer under each question. All items go into one flat list, in order, for
 * NLevelAdapter. A tap toggles the tapped row and re-filters the list asynchronously. Back and
 * Home both close the screen with RESULT_CANCELED, and each resume logs a screen hit.
 */
package com.dralevia.faxi.support;

import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.navigation.LokaliseActivity;

import java.util.ArrayList;
import java.util.List;

public class SupportActivity extends LokaliseActivity {

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        listView = (ListView) findViewById(R.id.faq_list_1);
        List<NLevelItem> list = new ArrayList<NLevelItem>();

        String[] titles = getResources().getStringArray(R.array.faq_headers);
        TypedArray childs_titles = getResources().obtainTypedArray(R.array.faq_titles_list);
        TypedArray childs_texts = getResources().obtainTypedArray(R.array.faq_texts_list);

        // The section count comes from the title-array list. titles[i] and childs_texts are
        // indexed with the same i, so all three arrays must be aligned and at least this long.
        for (int i=0; i<childs_titles.length() ; i++){
            // getResourceId returns the default 0 when an entry is not a resource. Such a section
            // gets only its header row.
            int childTitlesId = childs_titles.getResourceId(i,0);
            int childTextId = childs_texts.getResourceId(i,0);

            NLevelItem item = generateFirstLevelItem(titles[i]);
            list.add(item);
            if(childTitlesId > 0){
                String[] titl = getResources().getStringArray(childTitlesId);
                String[] text = getResources().getStringArray(childTextId);
                // Each question is added immediately before its answer, and the answer uses the
                // question as its parent. text must therefore have at least as many entries as
                // titl.
                for (int j=0; j< titl.length;j++) {
                    NLevelItem childrenLvl2 = generateChildrenItem(titl[j], item, 2, false);
                    list.add(childrenLvl2);
                    NLevelItem childrenLvl3 = generateChildrenItem(text[j], childrenLvl2, 3, (i == 5)); // texts of section 5 get clickable links
                    list.add(childrenLvl3);
                }
            }
        }

        final NLevelAdapter mAdapter = new NLevelAdapter(list);
        listView.setAdapter(mAdapter);

        // The adapter is re-read from the ListView on each tap. The position is a row in the
        // adapter's visible list, not an index into the full list.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ((NLevelAdapter) listView.getAdapter()).toggle(position);
            ((NLevelAdapter) listView.getAdapter()).getFilter().filter();
        });

        // The TypedArrays are recycled only after the loop, because the nested resource ids are
        // read from them inside it.
        childs_titles.recycle();
        childs_texts.recycle();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseScreenHit.trackSupportActivity(this);
    }

    @Override
    public void onBackPressed() {
        // Sets the cancel result before finishing, so the caller gets RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if(item.getItemId() == android.R.id.home){
            // Unlike the back path, this returns the launching intent along with the cancel
            // result.
            setResult(RESULT_CANCELED, getIntent());
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private NLevelItem generateFirstLevelItem(String title){
        final LayoutInflater inflater = LayoutInflater.from(this);
        return new NLevelItem(title, null, levelItem -> {
            View view = inflater.inflate(R.layout.support_item, null);
            TextView textLabel = (TextView) view.findViewById(R.id.support_title);
            // setPadding takes pixels and setTextSize(float) takes sp, so these header sizes do
            // not scale with screen density.
            textLabel.setPadding(16, 32, 16, 32);
            textLabel.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            textLabel.setTextSize(20);
            textLabel.setText(levelItem.getInfoText());
            return view;
        });
    }

    private NLevelItem generateChildrenItem(String title, NLevelItem parent, int level, boolean makeLink){
        final LayoutInflater inflater = LayoutInflater.from(this);
        return new NLevelItem(title, parent, levelItem -> {
            View view = inflater.inflate(R.layout.support_item, null);
            TextView textLabel = (TextView) view.findViewById(R.id.support_title);
            // Only levels 2 and 3 are styled. Any other level keeps the layout's defaults.
            if (level == 2){
                textLabel.setPadding(32, 24, 32, 24);
                textLabel.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                textLabel.setTextSize(16);
            }else if(level == 3){
                textLabel.setPadding(48, 18, 48, 18);
                textLabel.setTextSize(14);
                if (makeLink) {
                    // Only answers created with makeLink turn web URLs in their text into tappable
                    // links.
                    textLabel.setAutoLinkMask(Linkify.WEB_URLS);
                }
            }
            textLabel.setText(levelItem.getInfoText());
            return view;
        });
    }
}
