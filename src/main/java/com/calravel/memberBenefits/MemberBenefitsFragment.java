/*
 * A screen that only hands the member-benefits menu string to its titled base class.
 */
package com.calravel.memberBenefits;

import com.calravel.R;
import com.calravel.fragments.TitleFragment;

public class MemberBenefitsFragment extends TitleFragment {

    public MemberBenefitsFragment() {
        super(R.string.menu_member_benefits);
    }
}
