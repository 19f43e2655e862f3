package com.fenrator.client.activity.PersonalCenter.ManageProject;

import com.fenrator.client.MyActivity;

public class ManageMyProjectAction extends MyActivity {
	private static final long serialVersionUID = 1L;
}
