/*
 * Builds the home screen: a four-page pager linked to a tab strip, a banner carousel, search,
 * download and message buttons, and pull-to-refresh. initData asks LegendViewModel for banner
 * data, and the LiveData observer set up in initViewMode updates the multi-state layout. On
 * success the observer installs a new banner adapter, and on every response it ends the refresh
 * animation. A pull-to-refresh requests the banner again and tells the visible HomeGameFragment
 * pages to reload. When storage permission is granted, one of two bundled images is saved to the
 * gallery.
 */
package com.game.box.main

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.game.base.BaseApplication
import com.game.base.app.doClickAntiShakeListener
import com.game.base.app.FileConstance
import com.game.base.app.mulTransitionStatus
import com.game.base.callback.AppPagerAdapter
import com.game.base.callback.AppTabSelectedListener
import com.game.base.entity.GameBean
import com.game.base.entity.OwnerStatusBar
import com.game.base.http.HttpResponseDataE
import com.game.base.http.Status
import com.game.base.jetpack.vm.LegendViewModel
import com.game.base.owner.OwnerViewBindingFragment
import com.game.box.R
import com.game.box.databinding.FragmentMainHomeBinding
import com.game.box.main.gift.GiftGameFragment
import com.game.box.main.home.HomeGameFragment
import com.game.box.main.home.adapter.HomeBannerAdapter
import com.game.box.main.popup.ServiceCodePopup
import com.game.box.main.server.ServerGameFragment

class MainHomeFragment : OwnerViewBindingFragment<FragmentMainHomeBinding>() {

    companion object {

        fun newInstance(): MainHomeFragment = MainHomeFragment()

    }

    /**
     * The ViewModel is scoped to this fragment and built with the application factory. Being lazy,
     * it is created on first use in initData or initViewMode.
     */
    private val mViewModel by lazy {
        ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(BaseApplication.getApplication()))[LegendViewModel::class.java]
    }

    /**
     * Lazy, so requireContext is only called on the first message click, when the fragment is
     * attached.
     */
    private val mServiceCodePopup by lazy {
        ServiceCodePopup(requireContext(), ServiceCodeListener(this))
    }

    override val inflate: (LayoutInflater, ViewGroup, Boolean) -> FragmentMainHomeBinding
        get() = FragmentMainHomeBinding::inflate

    override fun initStatusBar(statusBar: OwnerStatusBar) {
        super.initStatusBar(statusBar)
    }

    override fun initView() {
        mViewBinding.vpMainHomeBody.apply {
            setNoScroll(false)
        }.setAdapter(object : AppPagerAdapter(childFragmentManager, arrayOf("最新榜", "热门榜", "即将开服", "传奇礼包")) {
            // Positions 2 and 3 open the server and gift pages. Positions 0 and 1 both use
            // HomeGameFragment with the position as its argument, so position 1 gives
            // HomeGameFragment.newInstance(1).
            override fun fragment(position: Int): Fragment {
                return when (position) {
                    2 -> ServerGameFragment.newInstance(1)
                    3 -> GiftGameFragment.newInstance(0)
                    else -> HomeGameFragment.newInstance(position)
                }
            }
        })
        mViewBinding.tabMainHomeKind.addOnTabSelectedListener(AppTabSelectedListener(requireContext(), textSize = 15f))
        mViewBinding.tabMainHomeKind.setupWithViewPager(mViewBinding.vpMainHomeBody)
        mViewBinding.banMainHomeBody.apply {
            setOrientation(0)
            //可触摸
            setUserInputEnabled(true)
            setBannerGalleryEffect(25, 15)
        }
        //搜索
        mViewBinding.tvMainHomeSearch.doClickAntiShakeListener(clickedAction = HomeSearchClick)
        //下载
        mViewBinding.ivMainHomeDownload.doClickAntiShakeListener(clickedAction = HomeDownloadClick)
        //消息
        mViewBinding.ivMainHomeMessage.doClickAntiShakeListener(clickedAction = {
            //客服公众号
            mServiceCodePopup.setContent(R.mipmap.ic_40008, 1).showPopupWindow()
        })

        //下拉刷新
        mViewBinding.mSmartRefreshLayout.apply {
            //禁用上拉加载
            setEnableLoadMore(false)
            setOnRefreshListener {
                mViewModel.homeLegBanner()
                // Only HomeGameFragment children are refreshed, so the server and gift pages are
                // not asked to reload here.
                childFragmentManager.fragments.forEach { fragment ->
                    if (fragment is HomeGameFragment) {
                        // Children that are not added, or whose menu visibility is off, are
                        // skipped and keep their current data.
                        if (fragment.isAdded && fragment.isMenuVisible) {
                            fragment.setOnRefreshListener()
                        }
                    }
                }

            }
        }

    }

    override fun initData() {
        mViewModel.homeLegBanner()
    }

    override fun initViewMode() {
        mViewModel.run {
            // Observing with viewLifecycleOwner stops updates once the view is destroyed, so the
            // binding is not touched after that.
            gameHomeLegBannerLiveData.observe(viewLifecycleOwner, { body ->
                mViewBinding.mslMultiStateLayout.mulTransitionStatus(body)
                if (body.status == Status.SUCCESS) {
                    // A failed status or null data leaves the previous banner adapter in place.
                    val data = (body.data as HttpResponseDataE?)?.data
                    if (data != null) {
                        mViewBinding.banMainHomeBody.setAdapter(HomeBannerAdapter(data).apply {
                            // Clicks on items that are not a GameBean, or that have a null id, are
                            // ignored.
                            setOnBannerListener { t, _ ->
                                if (t !is GameBean) return@setOnBannerListener
                                val gameId = t.id ?: return@setOnBannerListener
                                toGameDetailsActivity(gameId)
                            }
                        })
                    }
                }
                // The refresh indicator is finished on every response, whatever its status or data.
                mViewBinding.mSmartRefreshLayout.finishRefresh()
            })
        }
    }

    /**
     * A denied permission shows a toast and returns false without calling super.
     */
    override fun handlePermissionResult(requestCode: Int, granted: Boolean): Boolean {
        if (!granted) {
            toast("请到应用设置中开启存储权限！")
            return false
        }
        // requestCode 1 picks ic_40008 and any other code picks ic_40007.
        val bitmap = BitmapFactory.decodeResource(resources, if (requestCode == 1) R.mipmap.ic_40008 else R.mipmap.ic_40007)
        // The file name is the resource's integer id followed by ".png", not a readable name.
        val name = if (requestCode != 1) R.mipmap.ic_40007 else R.mipmap.ic_40008
        if (FileConstance.saveImageToGallery(bitmap, "$name.png")) {
            toast("已保存")
        } else {
            toast("保存失败")
        }
        // Whether or not the save worked, the result from super is returned.
        return super.handlePermissionResult(requestCode, granted)
    }

}
