/*
 * Gives each supported site a name that is only an alias for one of two readers. The page group
 * all resolve to PageMediaHelper, and the playlist group all resolve to M3U8PlaylistHelper. Code
 * using any of these names gets that class and its constructor unchanged. A site moves to the
 * other reader by changing its alias target alone.
 */
package com.syvelia.downloader.downloadinghelper

// The site helpers DownloadVideoParser picks by URL: the page readers read the page at the URL they
// are given, the playlist readers the HLS playlist.

typealias VimeoHelper = PageMediaHelper
/**
 * Each of these takes a page URL and an optional title. startParse yields the page's videos, or
 * its audio when there are none. getImage yields its pictures.
 */
typealias TwitterHelper = PageMediaHelper
typealias MySpaceHelper = PageMediaHelper
typealias TedDownloadHelper = PageMediaHelper
typealias CnetHelper = PageMediaHelper
typealias CNNHelper = PageMediaHelper
typealias FlickrHelper = PageMediaHelper
typealias LiveLeakHelper = PageMediaHelper
typealias NbcNewsHelper = PageMediaHelper
typealias NYTimesHelper = PageMediaHelper
typealias VeohHelper = PageMediaHelper
typealias SoundCloudHelper = PageMediaHelper
typealias CbsNewsHelper = PageMediaHelper
typealias FacebookVideoHelper = PageMediaHelper
typealias InstagramVideoHelper = PageMediaHelper
typealias FoxHelper = PageMediaHelper
typealias GodTubeHelper = PageMediaHelper
typealias NHLHelper = PageMediaHelper
typealias BiliBliHelper = PageMediaHelper
typealias OkRuHelper = PageMediaHelper
typealias ViddSeeHelper = PageMediaHelper
typealias IndiaTodayHelper = PageMediaHelper
typealias TimesOfIndiaHelper = PageMediaHelper
typealias AajTakHelper = PageMediaHelper

/**
 * From here on, each alias takes a playlist URL. startParse returns the variant streams, lowest
 * bandwidth first, or hands an M3U8VideoDetails named after the playlist file.
 */
typealias DailymotionHelper = M3U8PlaylistHelper
typealias TheHinduHelper = M3U8PlaylistHelper
typealias MetacafeDownloader = M3U8PlaylistHelper
typealias RuTubeDownloader = M3U8PlaylistHelper
typealias AfricaTvDownloader = M3U8PlaylistHelper
typealias AcFunDownloader = M3U8PlaylistHelper
typealias MixerDownloader = M3U8PlaylistHelper
typealias VoxHelper = M3U8PlaylistHelper
typealias SlikeDownloader = M3U8PlaylistHelper
typealias BillBoardHelper = M3U8PlaylistHelper
