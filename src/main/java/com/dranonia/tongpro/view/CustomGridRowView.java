/*
 * Shows one row of a two-cell grid, each cell a name and a grade text view from the
 * view_custom_grid_row layout. The constructor inflates the layout and caches the four text views,
 * so every setter after it writes straight into them. setRowDataObj fills both cells from a JSON
 * row whose "grid1" and "grid2" objects supply a subject name and a score. A cell whose object is
 * empty is left blank.
 */
package com.dranonia.tongpro.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranonia.tongpro.R;
import com.dranonia.tongpro.util.JsonUtil;
import com.dranonia.tongpro.util.StringDateUtils;

import org.json.JSONObject;

public class CustomGridRowView extends LinearLayout {

    TextView name0View;
    TextView grade0View;

    TextView name1View;
    TextView grade1View;

    public CustomGridRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // Inflating with attachToRoot false and then calling addView makes the layout's root a
        // child of this LinearLayout, which lets the findViewById calls below reach its children.
        View root = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_custom_grid_row, this, false);
        addView(root);

        LinearLayout gridView0 = findViewById(R.id.layout_grid_0);
        name0View = findViewById(R.id.txt_grid_name_0);
        grade0View = findViewById(R.id.txt_grid_grade_0);

        LinearLayout gridView1 = findViewById(R.id.layout_grid_1);
        name1View = findViewById(R.id.txt_grid_name_1);
        grade1View = findViewById(R.id.txt_grid_grade_1);

    }

    /**
     * Reads styled attributes by index: 4 and 5 are the two names, 1 and 2 the two grades, 3 the
     * shared name colour and 0 the shared grade colour, with both colours defaulting to 0.
     */
    private void setTypeArray(TypedArray type) {

        String name0 = type.getString(4);
        name0View.setText(name0);
        String grade0 = type.getString(1);
        grade0View.setText(grade0);

        String name1 = type.getString(5);
        name1View.setText(name1);
        String grade1 = type.getString(2);
        grade1View.setText(grade1);


        int nameColor = type.getColor(3, 0);
        name0View.setTextColor(nameColor);
        name1View.setTextColor(nameColor);

        int gradeColor = type.getColor(0, 0);
        grade0View.setTextColor(gradeColor);
        grade1View.setTextColor(gradeColor);

        // After recycle the caller must not read this TypedArray again.
        type.recycle();
    }

	void setTextGrade(String value) {
	}

	void setTextGradeColor(int color) {
	}

	public void setTextName0(String value){
        name0View.setText(value);
    }

    public void setTextName1(String value){
        name1View.setText(value);
    }

    public void setTextNameColor(int color) {

	    name0View.setTextColor(color);
        name1View.setTextColor(color);
    }

    public void setRowDataObj(JSONObject rowDataObj) {

        JSONObject cell0 = null;
        JSONObject cell1 = null;

        // Both cells are blanked first, so a reused row never keeps text from its previous data.
        String grade0 = "";
        String title0 = "";
        name0View.setText("");
        grade0View.setText("");

        String grade1 = "";
        String title1 = "";
        name1View.setText("");
        grade1View.setText("");

        // Example: grid1 with examSubjectName "Math" and stSubjectScore "2", and grid2 an empty
        // object, shows Math and 2 on the left and nothing on the right.
        cell0 = JsonUtil.getObject(rowDataObj, "grid1");
        if(!StringDateUtils.isEmptyJsonObject(cell0)) {

            title0 = JsonUtil.getString(cell0, "examSubjectName");
            grade0 = JsonUtil.getString(cell0, "stSubjectScore");
            name0View.setText(title0);
            grade0View.setText(grade0);
        }else{
            name0View.setText("");
            grade0View.setText("");
        }

        cell1 = JsonUtil.getObject(rowDataObj, "grid2");
        if(!StringDateUtils.isEmptyJsonObject(cell1)) {

            title1 = JsonUtil.getString(cell1, "examSubjectName");
            grade1 = JsonUtil.getString(cell1, "stSubjectScore");

            name1View.setText(title1);
            grade1View.setText(grade1);
        }else{
            name1View.setText("");
            grade1View.setText("");
        }


    }



}
