/*
 * Completion callback for a task that stops a remote display. It sends zzdn one of two messages
 * depending on whether the task succeeded, then calls access$4100 with null.
 */
package com.google.android.gms.cast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class zzaa implements OnCompleteListener<Void> {
    private CastRemoteDisplayLocalService castService;

    zzaa(CastRemoteDisplayLocalService castRemoteDisplayLocalService) {
        this.castService = castRemoteDisplayLocalService;
    }

    @Override
    public final void onComplete(Task<Void> task) {
        if (task.isSuccessful()) {
            this.castService.zzdn("remote display stopped");
        } else {
            this.castService.zzdn("Unable to stop the remote display, result unsuccessful");
        }
        // This runs for both outcomes, so the null is passed whether the stop succeeded or failed.
        CastRemoteDisplayLocalService.access$4100(this.castService, null);
    }
}
