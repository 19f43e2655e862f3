package com.fenrator.client.Fragment;

import com.fenrator.client.MyFragment;

public class NO2Fragment extends MyFragment {
}
