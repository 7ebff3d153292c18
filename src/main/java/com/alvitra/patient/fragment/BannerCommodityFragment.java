package com.alvitra.patient.fragment;

/**
 * One page of the shop's banner pager: the same page as BannerFragment.
 */
public class BannerCommodityFragment extends BannerFragment {
}
