package com.ZalmeBex;

import android.widget.Toast;

final class Audioplayer_1579177723_445784de7f_19d9dae96a$19 implements Runnable {
    final Audioplayer_1579177723_445784de7f_19d9dae96a this$0;

    Audioplayer_1579177723_445784de7f_19d9dae96a$19(Audioplayer_1579177723_445784de7f_19d9dae96a obj)
    {
        this$0 = obj;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
