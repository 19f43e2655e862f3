package com.fenrator.client.Fragment;

import com.fenrator.client.MyFragment;

public class NO3Fragment extends MyFragment {
}
