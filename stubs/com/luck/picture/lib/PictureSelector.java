// Stand-in for PictureSelector's entry (com.luck.picture.lib.PictureSelector). The picker screen is not
// rebuilt here: forResult() starts a system content picker for result, and the answer is read from the
// result Intent's PictureConfig.EXTRA_RESULT_SELECTION list. A test answers the request with
// putIntentResult(list) delivered through Robolectric (shadowOf(activity).receiveResult(...)).
package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class PictureSelector {
    private final Activity activity;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity);
    }

    /** mimeType: PictureMimeType.ofAll() or ofImage(). */
    public PictureSelectionModel openGallery(int mimeType) {
        return new PictureSelectionModel(activity, mimeType);
    }

    /** The picked items of a result Intent; empty when there is none. */
    @SuppressWarnings("unchecked")
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        if (data == null) return new ArrayList<>();
        Serializable list = data.getSerializableExtra(PictureConfig.EXTRA_RESULT_SELECTION);
        return list instanceof List ? new ArrayList<>((List<LocalMedia>) list) : new ArrayList<>();
    }

    /** The result Intent the picker answers with. */
    public static Intent putIntentResult(List<LocalMedia> selection) {
        return new Intent().putExtra(PictureConfig.EXTRA_RESULT_SELECTION, new ArrayList<>(selection));
    }
}
