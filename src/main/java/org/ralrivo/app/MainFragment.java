/*
 * Shows a pile of picture cards drawn at random from nine drawables, tilted slightly and centred
 * in a container. Depending on Config.DRAGGABLE_CARDS, the user either drags them or watches a
 * looping enter/exit show. populateViewForOrientation builds the view on creation and on each
 * configuration change. A global layout listener then runs resizeAndPositionCards whenever the
 * container's size changes, which also records each card's home margins. A dragged card moves by
 * its layout margins; on release its Card record plans a straight, constant-speed trip home, and
 * the handler-driven mAnimator steps every moving card until all are idle.
 */
package org.ralrivo.app;

import android.content.res.Configuration;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Random;

import org.ralrivo.app.animations.FixedAnimation;
import org.ralrivo.app.util.GraphicsUtils;

public class MainFragment extends Fragment {
    /**
     * Each card gets a different entry from this table, so there can never be more cards than the
     * nine entries here.
     */
    private static final int[] CARD_IDS = {R.drawable.card_eagle, R.drawable.card_frog, R.drawable.card_koala,
            R.drawable.card_langer, R.drawable.card_macaw, R.drawable.card_owl, R.drawable.card_rhino,
            R.drawable.card_tiger, R.drawable.card_zebra};

    /**
     * Position in the enter/exit cycle; it starts at -1 so the first startNextAnimation lands on
     * step 0.
     */
    private int mAnimationStep = -1;

    /**
     * Filled by populateViewForOrientation, which looks up the four view ids zebra, rhino, tiger
     * and eagle in order.
     */
    private Card[] mCards = new Card[Config.NUMBER_OF_MAIN_MENU_CARDS];
    private ViewGroup mRootViewGroup = null;
    /**
     * Container size the cards were last placed for; -1 matches no real size, so the next layout
     * pass always places them.
     */
    private int mCardsContainerWidth = -1;
    private int mCardsContainerHeight = -1;
    /**
     * Taken from the first card's layout params as inflated and used as the unshrunk size for
     * every card.
     */
    private int mCardDesiredWidth = 0;
    private int mCardDesiredHeight = 0;

    /**
     * Posts the spring-back frames of mAnimator on the main thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * True while a spring-back frame is posted, so startAnimator never starts a second chain that
     * would move cards twice per frame.
     */
    private boolean mAnimatorRunning = false;
    /**
     * Runs the pauses of the enter/exit cycle, so that a new cycle can drop the old one's pause.
     */
    private final Handler mCycleHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // This FrameLayout stays the fragment's view for its whole life; on rotation only its
        // content is replaced.
        FrameLayout layout = new FrameLayout(getActivity());
        populateViewForOrientation(inflater, layout);

        return layout;
    }

    @Override
    public void onDestroyView() {
        // The spring-back stops with the view, whose root group it would invalidate.
        mHandler.removeCallbacks(mAnimator);
        mAnimatorRunning = false;
        mRootViewGroup = null;
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        ViewGroup view = (ViewGroup)getView();
        if(view != null)
        {
            // The layout for the new orientation is inflated afresh, so the cards get new random
            // drawables and are placed again on the next layout pass.
            view.removeAllViews();
            populateViewForOrientation(LayoutInflater.from(getActivity()), view);
        }
        super.onConfigurationChanged(newConfig);
    }

    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // With a parent given, inflate attaches the layout to viewGroup and returns viewGroup
        // itself, so mRootViewGroup is the outer FrameLayout and the lookups below search the new
        // content.
        View rootView = inflater.inflate(
                landscape ? R.layout.fragment_main_land : R.layout.fragment_main, viewGroup);
        mRootViewGroup = (ViewGroup)rootView;

        mCards[0] = new Card(rootView.findViewById(R.id.zebra));
        if (Config.NUMBER_OF_MAIN_MENU_CARDS > 1) {
            mCards[1] = new Card(rootView.findViewById(R.id.rhino));
        }
        if (Config.NUMBER_OF_MAIN_MENU_CARDS > 2) {
            mCards[2] = new Card(rootView.findViewById(R.id.tiger));
        }
        if (Config.NUMBER_OF_MAIN_MENU_CARDS > 3) {
            mCards[3] = new Card(rootView.findViewById(R.id.eagle));
        }

        // Trigger update.
        mCardsContainerWidth = -1;
        mCardsContainerHeight = -1;

        // Picks a drawable index per card and retries until it differs from every earlier pick;
        // with more cards than CARD_IDS entries this loop would never end.
        int[] index_to_id = new int[mCards.length];
        Random rnd = new Random();
        for (int i = 0; i < mCards.length; i++) {
            while (true) {
                index_to_id[i] = rnd.nextInt(CARD_IDS.length);
                boolean dup = false;
                for (int j = 0; j < i; j++) {
                    if (index_to_id[j] == index_to_id[i]) {
                        dup = true;
                        break;
                    }
                }
                if (!dup) {
                    mCards[i].mView.setImageResource(CARD_IDS[index_to_id[i]]);
                    mCards[i].mView.setOnTouchListener(mCardDragTouchListener);
                    break;
                }
            }
        }

        // Save these for later. mCards[0].mView is just a reference. It might have been manipulated
        // by the animation && LayoutChangeListener.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mCards[0].mView.getLayoutParams();
        mCardDesiredWidth = lp.width;
        mCardDesiredHeight = lp.height;

        View container = rootView.findViewById(R.id.cardsContainer);
        // Layout passes come often; resizeAndPositionCards skips every one in which the
        // container's size is unchanged.
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resizeAndPositionCards();
            }
        });
    }

    private void resizeAndPositionCards()
    {
        // Does nothing while the fragment has no view.
        View rootView = getView();
        if (rootView != null) {
            View container = rootView.findViewById(R.id.cardsContainer);
            int width = container.getWidth();
            int height = container.getHeight();
            if (width != mCardsContainerWidth || height != mCardsContainerHeight) {
                mCardsContainerWidth = width;
                mCardsContainerHeight = height;
                // Resize and reposition
                Random rnd = new Random();
                for (Card card : mCards) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) card.mView.getLayoutParams();
                    int next_width = mCardDesiredWidth;
                    int next_height = mCardDesiredHeight;

                    // If the card is too big for the container, shrink it in proportion.
                    if (next_width > width) {
                        next_height = (int)((long)next_height * width / next_width);
                        next_width = width;
                    }
                    if (next_height > height) {
                        next_width = (int)((long)next_width * height / next_height);
                        next_height = height;
                    }
                    lp.width = next_width;
                    lp.height = next_height;

                    // Reposition.
                    int jigglex = (rnd.nextInt(20) - 10) * next_width / 200;
                    int jiggley = (rnd.nextInt(20) - 10) * next_height / 200;
                    int next_left_margin = (width - next_width) / 2 + jigglex;
                    int next_top_margin = (height - next_height) / 2 + jiggley;
                    lp.leftMargin = next_left_margin;
                    lp.topMargin = next_top_margin;
                    // The negative right and bottom margins cancel the left and top ones, so the
                    // margins sum to zero along each axis.
                    lp.rightMargin = -lp.leftMargin;
                    lp.bottomMargin = -lp.topMargin;
                    // The centred, jiggled spot becomes the card's home, where startMovingBack
                    // sends it after a drag.
                    card.setTopLeftMargin(next_left_margin, next_top_margin);
                    card.mView.setLayoutParams(lp);

                    // Rotate at the same time.
                    float degrees = (rnd.nextFloat() * 2 - 1) * 5;
                    Matrix matrix = new Matrix();
                    matrix.postRotate(degrees, lp.width / 2, lp.height / 2);
                    FixedAnimation animation = new FixedAnimation(matrix);
                    animation.setDuration(0);
                    animation.setFillAfter(true);
                    card.mView.setAnimation(animation);
                }

                rootView.invalidate();

                // In non-draggable mode the enter/exit cycle starts once the cards are placed (an
                // animation set earlier would be replaced by the tilt above) and then keeps itself
                // going. A pause still pending from the cycle before would run a second one.
                if (!Config.DRAGGABLE_CARDS) {
                    mCycleHandler.removeCallbacksAndMessages(null);
                    startNextAnimation();
                }
            }
        }
    }

    private int mDeltaX = 0;
    private int mDeltaY = 0;
    private int mLastX = 0;
    private int mLastY = 0;

    private View.OnTouchListener mCardDragTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Raw screen coordinates, which stay steady while the card itself moves under the
            // finger.
            final int X = (int) event.getRawX();
            final int Y = (int) event.getRawY();
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
                    // The offset from the finger to the card's top-left margin, so the card moves
                    // with the finger instead of jumping its corner to it.
                    mDeltaX = X - lParams.leftMargin;
                    mDeltaY = Y - lParams.topMargin;
                    mLastX = X;
                    mLastY = Y;
                    // A card caught while springing back stays under the finger.
                    Card grabbed = findCard(view);
                    if (grabbed != null) {
                        grabbed.mState = Card.STATE_IDLE;
                    }
                    // The touched card is drawn above the others.
                    view.bringToFront();
                    mRootViewGroup.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Release or cancel sends the card home; a view that is not one of mCards
                    // stays where it was dropped.
                    Card card = findCard(view);
                    if (card != null)
                    {
                        card.startMovingBack();
                        startAnimator();
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    break;
                case MotionEvent.ACTION_MOVE:
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
                    layoutParams.leftMargin = X - mDeltaX;
                    layoutParams.topMargin = Y - mDeltaY;
                    layoutParams.rightMargin = -layoutParams.leftMargin;
                    layoutParams.bottomMargin = -layoutParams.topMargin;
                    view.setLayoutParams(layoutParams);
                    card = findCard(view);
                    if (card != null)
                    {
                        // The velocity is the pixel change since the previous event, not a rate
                        // per second.
                        card.setVelocity(X - mLastX, Y - mLastY);
                    }
                    mLastX = X;
                    mLastY = Y;
                    break;
            }
            if (mRootViewGroup != null) {
                mRootViewGroup.invalidate();
            }
            // Consuming every event is what keeps MOVE and UP coming to this listener after DOWN.
            return true;
        }
    };

    /**
     * Matches by identity and returns null when the view belongs to none of the cards.
     */
    private Card findCard(View view)
    {
        for (Card card : mCards) {
            if (card.mView == view) {
                return card;
            }
        }

        return null;
    }

    /**
     * Pairs a card's view with its home margins and the state of its spring-back. startMovingBack
     * sets STATE_MOVING_BACK; tick clears it on arrival, and a new touch on the card also clears
     * it.
     */
    private class Card
    {
        static final int STATE_IDLE = 0;
        static final int STATE_MOVING_BACK = 1;

        ImageView mView;

        int mLeftMargin;
        int mTopMargin;
        float mVelocityX;
        float mVelocityY;
        int mState = STATE_IDLE;
        float mFromX;
        float mFromY;
        float mToX;
        float mToY;
        float mMoveX;
        float mMoveY;
        float mMoveLength;
        float mMoveTime;
        float mTime;

        Card(View view)
        {
            mView = (ImageView) view;
        }

        void setTopLeftMargin(int leftMargin, int topMargin)
        {
            mLeftMargin = leftMargin;
            mTopMargin = topMargin;
        }

        void setVelocity(float x, float y)
        {
            mVelocityX = x;
            mVelocityY = y;
        }

        void startMovingBack()
        {
            mState = STATE_MOVING_BACK;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mView.getLayoutParams();
            mFromX = lp.leftMargin;
            mFromY = lp.topMargin;
            mToX = mLeftMargin;
            mToY = mTopMargin;
            mMoveX = mToX - mFromX;
            mMoveY = mToY - mFromY;
            mMoveLength = (float)Math.sqrt(mMoveX * mMoveX + mMoveY * mMoveY);
            float maxSpeed = (float) (GraphicsUtils.get().getDPScale() * 16.0 * 60);    // 16.0 pixels at 60 fps.
            // Travel time in seconds at a fixed speed. With a DP scale of 2 the speed is 1920
            // pixels a second, so a 480-pixel trip takes 0.25 s, which is 15 ticks of 1/60 s.
            mMoveTime = mMoveLength / maxSpeed;
            mTime = 0;
        }

        // For internal use by the animator.
        boolean tick(float dt)
        {
            // Moves the card along a straight line by the share of travel time that has passed,
            // and returns true while it is still moving.
            if (mState == STATE_MOVING_BACK) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mView.getLayoutParams();
                mTime += dt;
                if (mTime > mMoveTime) {
                    // Once time runs out the card snaps exactly home, so the (int) truncation
                    // below cannot leave it a pixel off.
                    lp.leftMargin = mLeftMargin;
                    lp.topMargin = mTopMargin;
                    mState = STATE_IDLE;
                } else {
                    float frac = mTime / mMoveTime;
                    lp.leftMargin = (int)(mFromX + mMoveX * frac);
                    lp.topMargin = (int)(mFromY + mMoveY * frac);
                }
                lp.rightMargin = -lp.leftMargin;
                lp.bottomMargin = -lp.topMargin;
                mView.setLayoutParams(lp);
                mRootViewGroup.invalidate();
            }

            return mState != Card.STATE_IDLE;
        }
    }

    /**
     * Advances every card by a fixed 1/60 s, whatever time has really passed. It then reposts
     * itself every 16 ms until no card is moving, which leaves mAnimatorRunning false so the next
     * release starts it again.
     */
    private final Runnable mAnimator = new Runnable() {
        @Override
        public void run() {
            mAnimatorRunning = false;
            float dt = 1.0f / 60;
            for (Card card : mCards) {
                if (card.tick(dt)) {
                    mAnimatorRunning = true;
                }
            }
            if (mAnimatorRunning) {
                mHandler.postDelayed(mAnimator, 16);
            }
        }
    };

    /**
     * Swings a card in from the left. At time 0 it is turned 80 degrees about its centre and
     * shifted left by 1.2 parent widths; both fall linearly to nothing at time 1. Halfway through,
     * it sits at 40 degrees and 0.6 parent widths to the left.
     */
    private static class EnterAnimation extends Animation
    {
        private float  mLastTime = 0;
        private int mStartOffset;
        private int mCentreX;
        private int mCentreY;

        public EnterAnimation(View view)
        {
            // The parent's width is read once, here, so the parent must already be laid out.
            mStartOffset = (int)(((View)view.getParent()).getWidth() * 1.2f);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            mCentreX = width / 2;
            mCentreY = height / 2;
        }

        @Override
        public void applyTransformation(float time, Transformation transformation) {
            if (time < mLastTime) {
                // Never let the time run backwards.
                time = mLastTime;
            }
            mLastTime = time;
            float invTime = 1 - time;
            float degrees = 80 * invTime;
            Matrix matrix = transformation.getMatrix();
            matrix.postRotate(degrees, mCentreX, mCentreY);
            matrix.postTranslate(-mStartOffset * invTime, 0);
        }
    }

    /**
     * Slides a card right by up to the larger side of the root view, a distance at least the
     * root's width. setTranslate replaces the whole matrix, which drops the tilt.
     */
    private static class ExitAnimation extends Animation
    {
        private int mDistance;

        public ExitAnimation(View view)
        {
            mDistance = Math.max(view.getRootView().getWidth(), view.getRootView().getHeight());
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
        }

        @Override
        public void applyTransformation(float time, Transformation transformation) {
            if (time != 0) {
                Matrix matrix = transformation.getMatrix();
                matrix.setTranslate(mDistance * time, 0);
            }
        }
    }

    /**
     * Walks a cycle of four steps per card. Odd steps wait two seconds; even steps in the first
     * half bring cards in in order, and even steps in the second half send them out in reverse.
     * With four cards, steps 0, 2, 4, 6 enter cards 0 to 3 and steps 8, 10, 12, 14 exit cards 3,
     * 2, 1, 0; the pause at step 15 then wraps to 0. Every pause and every animation end calls
     * this again, so one call keeps the cycle going.
     */
    private void startNextAnimation()
    {
        mAnimationStep = (mAnimationStep + 1) % (mCards.length * 4);
        if ((mAnimationStep & 1) == 1) {
            mCycleHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startNextAnimation();
                }
            }, 2000);
        } else if (mAnimationStep / 2 < mCards.length) {
            final View view = mCards[mAnimationStep / 2].mView;
            Animation animation = new EnterAnimation(view);
            animation.setDuration(500);
            animation.setRepeatCount(0);
            // Fill-after holds the end pose, which for entry is upright and in place, so the
            // earlier tilt is gone.
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // The card is raised as it starts so that it passes over the pile.
                    view.bringToFront();
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    startNextAnimation();
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view.setAnimation(animation);
        } else {
            final View view = mCards[mCards.length * 2 - 1 - mAnimationStep / 2].mView;
            Animation animation = new ExitAnimation(view);
            animation.setDuration(500);
            animation.setRepeatCount(0);
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    view.bringToFront();
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    startNextAnimation();
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view.setAnimation(animation);
        }
    }

    private void startAnimator()
    {
        if (!mAnimatorRunning) {
            mAnimatorRunning = true;
            mHandler.postDelayed(mAnimator, 16);
        }
    }
}
