/*
 * Help-topic menu: each tapped view's tag picks one of six topic texts, which is passed with the
 * tag itself to the detail screen.
 */
package com.fenrator.client.activity.PersonalCenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fenrator.client.MyActivity;
import com.fenrator.client.R;

public class QuestionsActivity extends MyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_questions);

	}

	public void choice(View view) {
		// The tag must be an integer string from 0 to 5, or parsing or indexing throws. The same
		// string becomes the "name" extra, which the detail screen parses again to pick its title.
		int lv = Integer.parseInt(view.getTag().toString());

		String[] content = new String[] { getString(R.string.questions_newuserread),
				getString(R.string.questions_zouzianquan),
				getString(R.string.questions_zijinfeiyong),
				getString(R.string.questions_zhanghuguanli),
				getString(R.string.questions_zhucedenglu),
				getString(R.string.questions_zhongchitixian) };

		startActivity(new Intent(this, QuestionsDetilsActivity.class)
				.putExtra("content", content[lv]).putExtra( "name",view.getTag().toString()));

	}

}
