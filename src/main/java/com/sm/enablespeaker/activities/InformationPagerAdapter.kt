package com.sm.enablespeaker.activities

import androidx.fragment.app.FragmentManager
import com.sm.enablespeaker.datalayers.models.InfoModel
import adapters.InfoFragmentAdapter

/**
 * Fragment Adapter for static screens
 */
class InformationPagerAdapter(fm: FragmentManager, infoModels: MutableList<InfoModel>) :
    InfoFragmentAdapter(fm, infoModels)
