/*
 * Shows and posts the comments of one post, identified by the "from" and "id" extras. It builds
 * its list, input and button in code, asks RequestHelper for the comments at once, and fills the
 * list from the listener callbacks, which it moves onto the UI thread. Sending needs a stored user
 * id; without one, the login dialog opens instead. After a save, showInList writes the new comment
 * and count into the matching page of MainActivity.pages, so the post there shows them without a
 * reload.
 */
package com.belroto.partneratarikafa.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belroto.core.dblib.LocalStorage;
import com.belroto.partneratarikafa.PartnerApplication;
import com.belroto.partneratarikafa.fragments.SocialFeedFragment;
import com.belroto.partneratarikafa.fragments.WallFragment;
import com.belroto.partneratarikafa.models.SocialFeedItem;
import com.belroto.partneratarikafa.models.Wall;
import com.belroto.partneratarikafa.utils.login.LoginUserInterface;
import com.belroto.partneratarikafa.utils.network.RequestHelper;
import com.belroto.partneratarikafa.utils.network.RequestHelperListener;

import java.util.ArrayList;

/**
 * The comments of a wall, feed or blog post (extras from, id, type): lists them and lets a signed-in user write
 * one; the post in its list then shows the new count and last comment.
 */
public class CommentActivity extends AppCompatActivity {
    /**
     * Backs the adapter directly, and the list shows what this holds after notifyDataSetChanged;
     * each entry reads "name: text".
     */
    final ArrayList<String> comments = new ArrayList<>();
    ArrayAdapter<String> adapter;
    EditText editComment;
    RequestHelper requestHelper;
    LocalStorage localStorage;
    String from, id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PartnerApplication application = (PartnerApplication) getApplicationContext();
        localStorage = application.getLocalStorage();
        from = getIntent().getStringExtra("from");
        id = getIntent().getStringExtra("id");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, comments);
        list.setAdapter(adapter);
        editComment = new EditText(this);
        editComment.setHint("Yorumunu yaz");
        Button send = new Button(this);
        send.setText("Gönder");
        // Height 0 with weight 1 lets the list take the space left above the input and the button.
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(editComment);
        layout.addView(send);
        setContentView(layout);
        // When opened with type "writeComment", the input takes focus at once.
        if ("writeComment".equals(getIntent().getStringExtra("type"))) editComment.requestFocus();

        requestHelper = new RequestHelper(this, application.getClient(), application.getUtils(), localStorage);
        requestHelper.setListener(new RequestHelperListener() {
            @Override
            public void onCommentsFetched(final ArrayList<SocialFeedItem.Comment> fetched, String totalComments) {
                // The fetched list replaces what is shown; the change runs on the UI thread
                // because the adapter drives a view.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing first means a repeated fetch replaces the list instead of
                        // doubling it.
                        comments.clear();
                        for (SocialFeedItem.Comment comment : fetched) comments.add(comment.getUserName() + ": " + comment.getComment());
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onCommentSaved(final SocialFeedItem.Comment comment, final String totalComments) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        comments.add(comment.getUserName() + ": " + comment.getComment());
                        adapter.notifyDataSetChanged();
                        editComment.setText("");
                        showInList(comment, totalComments);
                    }
                });
            }
        });
        requestHelper.fetchComments(from, id);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or missing stored user id counts as signed out, and the login dialog
                // opens instead of sending.
                if (localStorage.getString("belroto_user_id", "").equals("")) {
                    LoginUserInterface.show(CommentActivity.this, requestHelper, MainActivity.twitterAuthClient,
                            "Yorum yazabilmek için\nsosyal medya hesaplarınızı kullanabilirsiniz!", "all", localStorage);
                } else if (editComment.getText().length() > 0) {
                    // Empty input is ignored, and the text is cleared only in onCommentSaved, so
                    // the input keeps it until a save is reported.
                    requestHelper.saveComment(from, id, editComment.getText().toString());
                }
            }
        });
    }

    /** Gives the post that the comments were opened from its new count and last comment. */
    void showInList(SocialFeedItem.Comment comment, String totalComments) {
        // A wall page matches only when from is "wall". A feed page matches when its blog flag
        // equals whether from is "blog", e.g. "blog" updates blog pages and any other value except
        // "wall" updates non-blog feed pages. Pages with no selected post are passed over.
        for (Fragment page : MainActivity.pages) {
            if (page instanceof WallFragment && from.equals("wall") && ((WallFragment) page).getWallNormalComment() != null) {
                Wall.Normal post = ((WallFragment) page).getWallNormalComment();
                post.comment = comment;
                post.totalComments = totalComments;
                ((WallFragment) page).setWallNormalComment(post);
            } else if (page instanceof SocialFeedFragment && ((SocialFeedFragment) page).isBlog() == from.equals("blog")
                    && !from.equals("wall") && ((SocialFeedFragment) page).getSocialFeedItem() != null) {
                SocialFeedItem item = ((SocialFeedFragment) page).getSocialFeedItem();
                item.setComment(comment);
                item.setTotalComments(totalComments);
                ((SocialFeedFragment) page).setSocialFeedItem(item);
            }
        }
    }
}
