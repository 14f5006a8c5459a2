/*
 * Keeps language tags as comma-separated strings, each built once on first access. Two groups list
 * the recognisable source languages and together make up sourceLanguageTags; the third is a longer
 * list in its own order.
 */
package app.camera.translator.ocr.util

object LanguageLists {
    val LATIN_LANGUAGES by lazy {
        "af,ca,da,nl,en,fi,fr,de,hu,it,no,pl,pt,ro,es,sv,tr,sw,sq,hr,cs,et,tl,is,id,lv,lt,ms,sr,sk,sl,vi"
    }

    val NON_LATIN_LANGUAGES by lazy {
        "ar,hy,be,bn,bg,zh,el,gu,iw,hi,ja,kn,km,ko,lo,mk,ml,mr,ne,fa,pa,ru,ta,te,th,uk,yi"
    }

    /**
     * Every language a picture can be recognised in: both lists above, split into tags.
     */
    fun sourceLanguageTags() = "$LATIN_LANGUAGES,$NON_LATIN_LANGUAGES".split(",")

    /**
     * Uses "he" where the non-Latin list has "iw", so plain string matching between these lists
     * treats the two as different tags.
     */
    val ALL_LANGUAGES by lazy {
        "en,hi,de,lo,ps,pt,lt,hr,lv,hu,hy,uk,yo,mg,ur,ig,mk,haw,ml,mn," +
                "af,mr,uz,id,ms,el,mt,eo,is,it,am,my,es,zh,he,et,eu,ar," +
                "vi,nb,ja,ne,az,fa,zu,ro,nl,be,fi,ru,bg,bn,fr,bs,fy,ka,si," +
                "sk,sl,ga,sn,so,gd,ca,sq,sr,kk,km,kn,sv,ko,sw,gl,ta,gu," +
                "ky,cs,xh,pa,te,tg,th,cy,lb,ha,pl,da,tr,co,ht,jv,rw,ku," +
                "la,mi,ny,or,sm,st,sd,su,tl,tt,tk,ug,yi,ceb,hmn,no"
    }
}
