/*
 * Displays the organization description of the CgPublicWelfare passed in the intent as
 * "publicWelfare" in one TextView. Any exception, such as a missing extra, is caught and leaves
 * the text unset.
 */
package com.fenrator.client.activity.PublicWelfare;

import android.os.Bundle;
import android.widget.TextView;

import com.fenrator.client.Model.CgPublicWelfare;
import com.fenrator.client.MyActivity;
import com.fenrator.client.R;

public class ShowOrganizationContentActivity extends MyActivity {
	private TextView content;
	private CgPublicWelfare publicWelfare;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_organization_content);
		try {
			publicWelfare = (CgPublicWelfare) getIntent().getSerializableExtra(
					"publicWelfare");
			content = (TextView) findViewById(R.id.content);
			content.setText(publicWelfare.getOrganizationContent());
		} catch (Exception e) {
		}
	}

}
