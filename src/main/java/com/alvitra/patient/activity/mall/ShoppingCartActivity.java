/*
 * Shows the patient's shop cart and lets them select, change quantity, delete and check out rows,
 * while a footer tracks the count and price of selected units. Each onResume calls
 * postCartViewList, which fills mProductCartModel and mListCartBean and then runs refreshViewData,
 * refreshViewHeader, refreshViewFooter and updateTotalMoney in that order. Row callbacks from
 * FullDelDemoAdapter post each change to the server and adjust mNumTotal and mMoneyTotal in place
 * so the footer changes at once. When a select or select-all request succeeds, the whole cart is
 * reloaded, and the totals are rebuilt from the server's flags. Any total update reads the postage
 * in mProductCartModel, so a successful load must come first.
 */
package com.alvitra.patient.activity.mall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvitra.patient.MyApplication;
import com.alvitra.patient.R;
import com.alvitra.patient.activity.BaseActivity;
import com.alvitra.patient.activity.mall.adapter.FullDelDemoAdapter;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.domain.event.mall.ShopOrderSuccessEvent;
import com.alvitra.patient.http.HttpUrlType;
import com.alvitra.patient.http.KKHIOAgent;
import com.alvitra.patient.http.KKHVolleyClient;
import com.alvitra.patient.manager.ActionBarFactory;
import com.alvitra.patient.model.mall.ProductCartBean;
import com.alvitra.patient.model.mall.ProductCartModel;
import com.alvitra.patient.util.ViewHolder;
import com.alvitra.patient.utility.ImageManager;
import com.alvitra.patient.utility.MathUtil;
import com.alvitra.patient.utility.ToastUtil;
import com.alvitra.patient.utility.json.FastJsonUtils;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Handles clicks on the suggestions header, the select-all row and the checkout text; row actions
 * arrive through the adapter's listener instead.
 */
public class ShoppingCartActivity  extends BaseActivity implements
        OnClickListener {
    
    public static final int SHOP_CART_TYPE = 0;       //订单来自商城购物车
    public static final int USERINFO_CART_TYPE = 1;   //订单来自个人中心
    
    private RecyclerView mRv;
    private LinearLayoutManager mLayoutManager;
    private FullDelDemoAdapter mRecyclerAdapter;
    
    private LinearLayout mLinearHeader;
    private TextView mTxtManjian;
    private TextView mTxtChajia;
    
    private LinearLayout mLinearSelect;
    private ImageView mImgTotalSelect;
    private TextView mTxtTotalJiesuan;
    private TextView mTxtTotalPrice;
    private TextView mTxtTotalNum;
    private LinearLayout mLinearNodata;
    private LinearLayout mLinShopCart;
    
    
    /**
     * Last cart parsed by postCartViewList; updateTotalMoney and the select-all request both read
     * it, so they rely on a load having succeeded.
     */
    private ProductCartModel mProductCartModel = null;
    /**
     * Local copy of the cart rows: cleared and refilled on each successful load, trimmed by
     * onDelete, and scanned at checkout.
     */
    private List<ProductCartBean> mListCartBean = new ArrayList<ProductCartBean>();
    
    private int mFromType = SHOP_CART_TYPE;//判断订单来自商城购物车还是个人中心
    
    private boolean isCartSelectAll = false;//底部购物车全选按钮
    
    private float mMoneyTotal = 0.0f;//商品总价
    /**
     * Running count of selected units, rebuilt from zero by refreshViewFooter and adjusted by one
     * or by a row's quantity in the row callbacks.
     */
    private int mNumTotal = 0;
    

    
    /**
     * Passes type under the "orderfromType" extra, which checkParam reads back.
     */
    public static void startActivity(Context context,int type) {
        Intent intent = new Intent(context,ShoppingCartActivity.class);
        intent.putExtra("orderfromType", type);
        context.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_4_mall_shoppingcart);
        MyApplication.getInstance().addActivity(this);
        
        // The extra is read first, then the action bar is set, then initView finds the views and
        // builds the adapter.
        checkParam();
        initActionBar();
        initView();
    }
    
    
    @Override
    public void onResume(){
        super.onResume();     
        // Runs on every return to the front, so rows and totals come from the server again after
        // any other screen closes.
        postCartViewList();
    }
    
    private void checkParam() {
        // A missing extra falls back to 0, the value of SHOP_CART_TYPE.
        mFromType = getIntent().getIntExtra("orderfromType",0);
    }


    private void initActionBar() {
        ActionBarFactory.setActionBar(this,R.layout.actionbar_main_mall_back_title_gray);
        TextView mTxtTitle = (TextView) findViewById(R.id.title_mall_center_text);
        ImageView mImgBack = (ImageView) findViewById(R.id.title_mall_left_back);
        ImageView imgCart = (ImageView) findViewById(R.id.title_mall_right_cart);      
        
        
        mTxtTitle.setText("购物车");
        
        mImgBack.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                finish();
            }
        });
    }


    private void initView() {
        mRv = (RecyclerView) findViewById(R.id.pull_refresh_listview);
        
        mLinearHeader = (LinearLayout) findViewById(R.id.shopcart_header);
        mTxtManjian = (TextView) findViewById(R.id.shopcart_2_youhui);
        mTxtChajia = (TextView) findViewById(R.id.shopcart_2_youhui_chajia);
        
        mLinearSelect = (LinearLayout) findViewById(R.id.shopcart_footer_img_select_linear);
        mImgTotalSelect = (ImageView) findViewById(R.id.shopcart_footer_img_select);
        mTxtTotalJiesuan = (TextView) findViewById(R.id.shopcart_footer_txt_jiesuan);
        mTxtTotalPrice = (TextView) findViewById(R.id.shopcart_footer_txt_pricetotal);
        mTxtTotalNum = (TextView) findViewById(R.id.shopcart_footer_txt_num);
        
        mLinearSelect.setOnClickListener(this);
        mTxtTotalJiesuan.setOnClickListener(this);
        
        mLinearNodata = (LinearLayout) findViewById(R.id.pull_refresh_nodata);
        mLinShopCart = (LinearLayout) findViewById(R.id.exchange_btn);
        
        mLinearHeader.setOnClickListener(this);
        
        initRecyclerAdapter();
        
    }
    
    private void initRecyclerAdapter() {
        // Starts with an empty list; rows arrive through refreshData once postCartViewList
        // succeeds.
        mRecyclerAdapter = new FullDelDemoAdapter(this,new ArrayList<ProductCartBean>());
        mRecyclerAdapter.setOnDelListener(new FullDelDemoAdapter.onSwipeListener() {
            @Override
            public void onDelete(int pos,ProductCartBean productBean) {
                // Ignores a position outside 0..size-1 of the local list, so a stale index neither
                // throws nor removes a wrong row.
                if (pos >= 0 && pos < mListCartBean.size()) {
                    mListCartBean.remove(pos);
                    mRecyclerAdapter.notifyItemRemoved(pos);
                    // The row goes away locally before the server delete is sent; when the delete
                    // succeeds, rows and footer are refreshed from the server's reply.
                    postDeleteProductFromCart(productBean);
                    
                    // Only selected rows count in the footer, so only they reduce it: price 12.5
                    // with quantity 2 takes 2 units and 25.0 off the totals.
                    if (productBean.getSelected() == 1){
                        mNumTotal = mNumTotal - productBean.getQuantity();
                        mMoneyTotal = mMoneyTotal - productBean.getP_info().getPrice()*productBean.getQuantity();
                        updateTotalMoney(mNumTotal, mMoneyTotal);
                    }
                }
            }

            @Override
            public void onSimilar(int pos,ProductCartBean productBean) {
                MobclickAgent.onEvent(ShoppingCartActivity.this, "Cart_Similarity_Click");
                ShopSimilarListActivity.startActivity(ShoppingCartActivity.this,productBean);
            }
            
            @Override
            public void onCartAdd(int pos,ProductCartBean productBean) {
                
                // Sends a delta of +1, not the new quantity. The reply is parsed but not applied,
                // so only the local arithmetic below updates the footer.
                postAddProductToCart(productBean,1);
                
                if (productBean.getSelected() == 1) {
                    mNumTotal = mNumTotal + 1;
                    mMoneyTotal = mMoneyTotal +  productBean.getP_info().getPrice();
                    updateTotalMoney(mNumTotal,MathUtil.floatKeepOneBit(mMoneyTotal));
                }
            }
            
            @Override
            public void onCartReduce(int pos,ProductCartBean productBean) {
                // Same as onCartAdd with a delta of -1; an unselected row leaves the footer
                // unchanged.
                postAddProductToCart(productBean,-1);
                if (productBean.getSelected() == 1) {
                    mNumTotal = mNumTotal - 1;
                    mMoneyTotal = mMoneyTotal - productBean.getP_info().getPrice();              
                    updateTotalMoney(mNumTotal,MathUtil.floatKeepOneBit(mMoneyTotal));
                }
                    
            } 
            @Override 
            public void onSelect(int pos,ProductCartBean productBean) {
                // Toggles by the bean's current flag: 0 sends 1 and adds price × quantity, 1 sends
                // 0 and subtracts it, and any other value does nothing. The local totals show at
                // once, and the request's success then reloads the cart so refreshViewFooter
                // recomputes them.
                if (productBean.getSelected() == 0){
                    postSelectProductFromCart(productBean,1,"select");
                    mNumTotal = mNumTotal + productBean.getQuantity();
                    float ff = productBean.getP_info().getPrice()*productBean.getQuantity();
                    mMoneyTotal = mMoneyTotal + ff;
                    updateTotalMoney(mNumTotal,MathUtil.floatKeepOneBit(mMoneyTotal));
                    
                } else if (productBean.getSelected() == 1){ 
                    postSelectProductFromCart(productBean,0,"select");
                    mNumTotal = mNumTotal - productBean.getQuantity();
                    float ff = productBean.getP_info().getPrice()*productBean.getQuantity();
                    mMoneyTotal = mMoneyTotal - ff;
                    updateTotalMoney(mNumTotal,MathUtil.floatKeepOneBit(mMoneyTotal));  
                }
            }
             
        });
        mRv.setAdapter(mRecyclerAdapter);
        

        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setSmoothScrollbarEnabled(true);
        mLayoutManager.setAutoMeasureEnabled(true);
        mRv.setLayoutManager(mLayoutManager);
        mRv.setHasFixedSize(true);
        // The list takes no part in nested scrolling, and its layout manager measures items
        // automatically.
        mRv.setNestedScrollingEnabled(false);
        
       mRv.setLayoutManager(mLayoutManager);
       
       //手指抬起时关闭已展开的侧滑菜单
       mRv.setOnTouchListener(new View.OnTouchListener() {
           @Override
           public boolean onTouch(View v, MotionEvent event) {
               // Returning false leaves the event to the RecyclerView, so scrolling and row clicks
               // still work. On ACTION_UP, the swipe menu that SwipeMenuLayout reports as its
               // cached view, if there is one, is closed smoothly.
               switch (event.getAction()) {
                   case MotionEvent.ACTION_DOWN:
                       break;
                   case MotionEvent.ACTION_UP:
    
                       SwipeMenuLayout viewCache = SwipeMenuLayout.getViewCache();
    
                       if (null != viewCache) {
                           viewCache.smoothClose();
                       }
                       break;
               }
               return false;
           }
       });
       
       
    }
    
    
    
    /**
     * Enables mLinShopCart with the green background, while closeAddress below disables it with
     * the gray one; showNodataView is the only caller of either.
     */
    private void selectAddress() {
        mLinShopCart.setClickable(true);
        mLinShopCart.setBackgroundResource(R.drawable.background_panel_green_corners_13);
    }
    
    private void closeAddress() {
        mLinShopCart.setClickable(false);
        mLinShopCart.setBackgroundResource(R.drawable.background_panel_gray_corners_13);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.shopcart_header:
            MobclickAgent.onEvent(this, "Cart_Single_Click");
            ShopGuessLikeActivity.startActivityForResult(this,1);
            break;
            
        case R.id.shopcart_footer_img_select_linear:
            // Sends the opposite of the current select-all state for the whole cart; the icon and
            // totals change only when the success handler reloads the cart. This reads
            // mProductCartModel, so a load must have succeeded first.
            if (isCartSelectAll) {
                postSelectAllCart(mProductCartModel,0,"selectall");
            } else {
                postSelectAllCart(mProductCartModel,1,"selectall");
            }
            break;
            
        case R.id.shopcart_footer_txt_jiesuan:
            
            // Collects every selected row in the local list, whatever its active flag, and opens
            // the order screen with them. refreshViewFooter makes this text clickable only when it
            // finds a selected active row.
            if (mListCartBean != null) {
                List<ProductCartBean> list = new ArrayList<ProductCartBean>();
                list.clear();
                for(ProductCartBean cartBean : mListCartBean){
                    if (cartBean.getSelected() == 1){
                        list.add(cartBean);
                    }
                }
                MobclickAgent.onEvent(this, "Cart_Review_Click");
                ShoppingOrderDetailActivity.startActivity(this,list);
            }         
            break;
            
        default: 
            break;
        }
    }
    
    /**
     * Results from the suggestions screen, started with request code 1, get no handling beyond the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hides the header when the postage status is 0 and shows it otherwise, and fills its text
     * from getExempt_num(). updateTotalMoney, reached through refreshViewFooter, can then change
     * the header's visibility again based on the price gap.
     */
    public void refreshViewHeader(ProductCartModel mProductt){
        if (mProductt != null) {
            if (mProductt.getPostage().getStatus() == 0) {
                mLinearHeader.setVisibility(View.GONE);
            } else {
                mLinearHeader.setVisibility(View.VISIBLE);
            }
            mTxtManjian.setText("满￥"+mProductt.getPostage().getExempt_num() + "免邮费活动");
            
            refreshViewFooter(mProductt.getProduct_list());
        }
    }
    
    /**
     * Rebuilds the footer from scratch using only rows whose product active flag is 1. For
     * example, selected active rows of 10.0×2 and 5.5×1 give 3 units and 25.5, and a selected
     * inactive row adds nothing.
     */
    public void refreshViewFooter(List<ProductCartBean> list){
        if (list != null) {
            List<ProductCartBean> listOnline = new ArrayList<ProductCartBean>();
            for(ProductCartBean cartBean : list){
                if (cartBean.getP_info().getActive() == 1) {
                    listOnline.add(cartBean);
                }
            }
            
            if (listOnline != null) {
                resetTotal();
                for(ProductCartBean cartBean : listOnline){
                    if (cartBean.getSelected() == 1){
                        mNumTotal += cartBean.getQuantity();
                        mMoneyTotal += cartBean.getP_info().getPrice()*cartBean.getQuantity();
                    }
                }
                updateTotalMoney(mNumTotal,MathUtil.floatKeepOneBit(mMoneyTotal));
                // Select-all becomes true only if every active row is selected, and the first
                // unselected row breaks out with false. With no active rows the loop never runs,
                // so the flag keeps its previous value.
                for(ProductCartBean cartBean : listOnline){
                    int isSecect = cartBean.getSelected();
                    if (isSecect == 0){
                        isCartSelectAll = false;
                        break;
                    } else {
                        isCartSelectAll = true;
                    }                
                }
                if (isCartSelectAll){
                    mImgTotalSelect.setImageDrawable(getResources().getDrawable(R.drawable.xuanze_h_icon));
                } else {
                    mImgTotalSelect.setImageDrawable(getResources().getDrawable(R.drawable.xuanze_icon));
                }  
                
                // Checkout starts disabled and is enabled as soon as one selected active row is
                // found.
                closeJieSuan();
                for(ProductCartBean cartBean : listOnline){
                    int isSecect = cartBean.getSelected();
                    if (isSecect == 1){
                        openJiesuan();
                        break;
                    }                
                }
                
            }
            
        }
       
    }
    

    
    private void openJiesuan() {
        mTxtTotalJiesuan.setBackgroundColor(getResources().getColor(R.color.text_green));
        mTxtTotalJiesuan.setClickable(true);
    }
    private void closeJieSuan() {
        mTxtTotalJiesuan.setBackgroundColor(getResources().getColor(R.color.gray));
        mTxtTotalJiesuan.setClickable(false);
    }
    /**
     * Writes the count and price, then the gap to the free-postage amount. With getExempt_num() 99
     * and money 60.5 the gap is 38.5, and the header shows if the local list has rows. With money
     * 120 the gap is -21.0, which is still written but the header is hidden. Needs
     * mProductCartModel to be set.
     */
    private void updateTotalMoney(int num,float money) {
        mTxtTotalNum.setText("("+String.valueOf(num)+"件)");
        mTxtTotalPrice.setText("合计:￥"+money);
        
        float chajia = mProductCartModel.getPostage().getExempt_num()-money;
        if (chajia > 0) {
            if (mListCartBean != null && mListCartBean.size()>0) {
                mTxtChajia.setText(String.valueOf(MathUtil.floatKeepOneBit(chajia)));
                mLinearHeader.setVisibility(View.VISIBLE);
            } else {
                mTxtChajia.setText(String.valueOf(MathUtil.floatKeepOneBit(chajia)));
                mLinearHeader.setVisibility(View.GONE);
            }
        } else {
            mTxtChajia.setText(String.valueOf(MathUtil.floatKeepOneBit(chajia)));
            mLinearHeader.setVisibility(View.GONE);
        }
        
        // The bottom mLinShopCart panel follows the local list alone: shown when it has rows,
        // hidden when it is empty.
        if (mListCartBean != null && mListCartBean.size()>0) {
            mLinShopCart.setVisibility(View.VISIBLE);
        } else {
            mLinShopCart.setVisibility(View.GONE);
        }
    }


    private void resetTotal() {
        mNumTotal = 0;
        mMoneyTotal = 0;
    }
    /**
     * A null list is ignored, and the rows and empty view keep their current state.
     */
    public void refreshViewData(List<ProductCartBean> list) {
        if (list != null){
            mRecyclerAdapter.refreshData(list);
            showHasDataView(list);
        }
        
    }
    
    /**
     * Shows the empty view for an empty or null list and hides it otherwise.
     */
    private void showHasDataView(List<ProductCartBean> list) {
        if (list != null) {
            if (list.size()>0) {
                mLinearNodata.setVisibility(View.GONE);
            } else {
                mLinearNodata.setVisibility(View.VISIBLE);
            }
        } else {
            mLinearNodata.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Uses the same empty-view rule as showHasDataView. It also enables mLinShopCart when any row
     * is selected and disables it for no selection, an empty list or null.
     */
    private void showNodataView(List<ProductCartBean> list) {
        if (list != null) {
            if (list.size()>0) {
                mLinearNodata.setVisibility(View.GONE);
                for(ProductCartBean cartBean : list){
                    int isSecect = cartBean.getSelected();
                    if (isSecect == 1){
                        selectAddress();
                        return;
                    }                
                }
                closeAddress();
            } else {
                mLinearNodata.setVisibility(View.VISIBLE);
                closeAddress();
            }
        } else {
            mLinearNodata.setVisibility(View.VISIBLE);
            closeAddress();
        }
    }

    
    
    
    //网络编程部分
    private void postCartViewList() {       
        // On status 200 the parsed model replaces mProductCartModel before any view refresh,
        // because updateTotalMoney reads its postage. Status 400 shows the server's msg, and any
        // other status changes nothing.
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "cart/minview").addParameter("os", "android")
        .addParameter("v", 1).addParameter("action", "view")
        .addParameter("kkid", Patient.getKkid())
        .addParameter("user_token", Patient.getUserToken())
        .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
            @Override
            public void success(JSONObject json) {
                int code = json.optInt("status");            
                if (code == 200) {
                    JSONObject object = json.optJSONObject("data");
                    mProductCartModel = FastJsonUtils.parseObject(object.toString(),
                            ProductCartModel.class);
                    List<ProductCartBean> list = mProductCartModel.getProduct_list();
                    // The list is cleared and refilled in place rather than replaced, so the same
                    // list object stays in use.
                    mListCartBean.clear();
                    mListCartBean.addAll(list);
                    refreshViewData(mListCartBean);
                    refreshViewHeader(mProductCartModel);
                } else if (code == 400) {
                    String msg = json.optString("msg");
                    ToastUtil.showShort(ShoppingCartActivity.this, msg);
                }
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                Toast.makeText(ShoppingCartActivity.this, "获取购物车列表失败", Toast.LENGTH_SHORT).show();
                // On failure the rows already shown stay, as do the totals and the header.
                refreshViewData(mListCartBean);
            }
        });
        
        
    }
    
    /**
     * Deletes one product by its product kkh id and attribute id. On 200 the server's remaining
     * list refreshes the rows and recomputes the footer, but mListCartBean is not replaced and
     * keeps the state onDelete left. Other statuses change nothing.
     */
    private void postDeleteProductFromCart(ProductCartBean productBean) {      
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "cart/delcartproduct").addParameter("os", "android")
        .addParameter("v", 1).addParameter("p_kkid", productBean.getP_info().getId_product_kkh())
        .addParameter("p_attribute", productBean.getId_product_attribute())
        .addParameter("kkid", Patient.getKkid())
        .addParameter("user_token", Patient.getUserToken())
        .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent(this, KKHIOAgent.CENTER_LOADING) {
            @Override
            public void success(JSONObject json) {
                int code = json.optInt("status");            
                if (code == 200) {
                    JSONObject object = json.optJSONObject("data");
                    ProductCartModel mProduct = FastJsonUtils.parseObject(object.toString(),ProductCartModel.class);
                    refreshViewData(mProduct.getProduct_list());
                    refreshViewFooter(mProduct.getProduct_list());
                } 
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                Toast.makeText(ShoppingCartActivity.this, "删除购物车商品失败", Toast.LENGTH_SHORT).show();
            }
        });
        
        
    }
    
    /**
     * qutality is a signed delta, +1 or -1 from the callers here, sent with the bean's current
     * selection flag and type 2. The reply's model is parsed and then not used.
     */
    private void postAddProductToCart(ProductCartBean productBean,int qutality) {
        String pKkid = productBean.getP_info().getKkid();
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "cart/addcartproduct").addParameter("os", "android")
        .addParameter("v", 1).addParameter("action", "addcart")
        .addParameter("id_product_attribute", productBean.getId_product_attribute())
        .addParameter("p_kkid", pKkid)
        .addParameter("p_quantity", qutality)
        .addParameter("p_selected", productBean.getSelected())
        .addParameter("type", 2)
        .addParameter("kkid", Patient.getKkid())
        .addParameter("user_token", Patient.getUserToken())
        .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                int code = json.optInt("status");            
                if (code == 200) {
                    JSONObject object = json.optJSONObject("data");
                    ProductCartModel model = FastJsonUtils.parseObject(object.toString(),ProductCartModel.class);
                } 
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
            }
        });
    }
    
    /**
     * Sets one row's selection flag, identified by cart, product and attribute ids. On 200 the
     * whole cart reloads, and the server's flags replace the locally adjusted totals.
     */
    private void postSelectProductFromCart(ProductCartBean productBean,int selected,String action) {
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "cart/select").addParameter("os", "android")
        .addParameter("v", 1).addParameter("action", action)
        .addParameter("id_cart", productBean.getId_cart())
        .addParameter("id_product", productBean.getId_product())
        .addParameter("id_product_attribute", productBean.getId_product_attribute())
        .addParameter("p_selected", selected)
        .addParameter("kkid", Patient.getKkid())
        .addParameter("user_token", Patient.getUserToken())
        .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                int code = json.optInt("status");            
                if (code == 200) {
                    JSONObject object = json.optJSONObject("data");
                    postCartViewList();
                } 
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                Toast.makeText(ShoppingCartActivity.this, "选择购物车商品失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Whole-cart form of the select request: only id_cart and the flag are sent. On 200 the cart
     * reloads and the select-all icon follows the new flags.
     */
    private void postSelectAllCart(ProductCartModel cartModel,int selected,String action) {
        KKHVolleyClient.newConnection(HttpUrlType.URL_HOST_SHOP, "cart/select").addParameter("os", "android")
        .addParameter("v", 1).addParameter("action", action)
        .addParameter("id_cart", cartModel.getId_cart())
        .addParameter("p_selected", selected)
        .addParameter("kkid", Patient.getKkid())
        .addParameter("user_token", Patient.getUserToken())
        .doPost(HttpUrlType.URL_HOST_SHOP, new KKHIOAgent() {
            @Override
            public void success(JSONObject json) {
                int code = json.optInt("status");            
                if (code == 200) {
                    JSONObject object = json.optJSONObject("data");
                    postCartViewList();
                } 
            }

            @Override
            public void failure(boolean isTimeout, int errorCode, String errorMsgToUser, JSONObject jsonObject) {
                super.failure(isTimeout, errorCode, errorMsgToUser, jsonObject);
                Toast.makeText(ShoppingCartActivity.this, "选择购物车失败", Toast.LENGTH_SHORT).show();;
            }
        });
    }
    
    
    /**
     * Closes the cart when a ShopOrderSuccessEvent is delivered to this method.
     */
    public void onEvent(ShopOrderSuccessEvent event) {
        this.finish();
    }
    
    
    /**
     * BaseAdapter that binds the shop cart item layout. The quantity buttons change the bean in
     * place and post a ±1 delta, and the select icon posts the opposite flag. The delete icon
     * posts a delete without removing the row locally.
     */
    private class CartAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private List<ProductCartBean> mList;
        
        CartAdapter(Context context,List<ProductCartBean> list) {
            super();
            mContext = context;
            mInflater = LayoutInflater.from(context);
            this.mList = list;
        }
        public void refreshData(List<ProductCartBean> list) {
            this.mList = list;
            notifyDataSetChanged();
        }

        public int getCount() {
            return mList.size();
        }
        
        public ProductCartBean getItem(int position) {
            return mList.get(position);
        }
        
        public long getItemId(int position) {
            // The row position serves as the id, so ids shift whenever refreshData swaps the list.
            return position;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when no view is recycled; each bind rewrites every text, icon and
            // listener, so a reused row keeps nothing from its last item.
            if (null == convertView) {
                convertView = mInflater.inflate(R.layout.fragment_4_mall_shopcart_item, null);
            }
            final ProductCartBean productBean = getItem(position);
            ((TextView)ViewHolder.get(convertView, R.id.shopcart_item_title)).setText(productBean.getP_info().getName());
            ((TextView)ViewHolder.get(convertView, R.id.shopcart_item_standard)).setText("规格："+productBean.getP_info().getGuige());
            ((TextView)ViewHolder.get(convertView, R.id.shopcart_item_tm_price)).setText("￥"+String.valueOf(productBean.getP_info().getTb_price()));
            ((TextView)ViewHolder.get(convertView, R.id.shopcart_item_jd_price)).setText("￥"+String.valueOf(productBean.getP_info().getJd_price()));
            ((TextView)ViewHolder.get(convertView, R.id.shopcart_item_price)).setText("￥"+productBean.getP_info().getPrice());
            final TextView txtSelectNum = ((TextView)ViewHolder.get(convertView, R.id.item_setmeal_listpage_txtnum));
            final ImageView roundedPic = ((ImageView)ViewHolder.get(convertView, R.id.shopcart_item_img));
            final ImageView imgReduce = ((ImageView)ViewHolder.get(convertView, R.id.shopcart_item_reduce));
            final ImageView selectIcon = ((ImageView)ViewHolder.get(convertView, R.id.shopcart_item_select_icon));
            
            txtSelectNum.setText(String.valueOf(productBean.getQuantity()));
            refreshButNum(imgReduce,productBean.getQuantity());
            if (productBean.getSelected() == 1){
                selectIcon.setImageDrawable(getResources().getDrawable(R.drawable.xuanze_h_icon));
            } else {
                selectIcon.setImageDrawable(getResources().getDrawable(R.drawable.xuanze_icon));
            }
            
            selectIcon.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (productBean.getSelected() == 1){
                        postSelectProductFromCart(productBean,0,"select");
                    } else {
                        postSelectProductFromCart(productBean,1,"select");
                    }
                }
                
            });
            // A row with no cover image shows the default drawable instead of loading one.
            if (productBean.getP_info().getCover_img() != null) {
                ImageManager.imageLoaderNoUrlMap(productBean.getP_info().getCover_img(),roundedPic,R.drawable.default_popular_science);
            } else {
                roundedPic.setImageDrawable(mContext.getResources().getDrawable(R.drawable.default_popular_science));
            }
            
            
            ((ImageView)ViewHolder.get(convertView, R.id.shopcart_item_delete)).setOnClickListener(new OnClickListener(){

                @Override
                public void onClick(View v) {
                    postDeleteProductFromCart(productBean); 
                }
                
            });
            
            
            imgReduce.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Lowers the quantity on screen and in the bean first, then posts -1. The
                    // minus button is hidden at a quantity of 1, so a tap at 2 leaves 1 and hides
                    // it.
                    int selectNum = productBean.getQuantity(); 
                    selectNum--;
                    txtSelectNum.setText(String.valueOf(selectNum));
                    refreshButNum(imgReduce,selectNum);
                    productBean.setQuantity(selectNum);
                    postAddProductToCart(productBean,-1);
                }
                
            });
            
            ((ImageView)ViewHolder.get(convertView, R.id.shopcart_item_add)).setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Mirrors the minus button with +1; going from 1 to 2 shows the minus button
                    // again.
                    int selectNum = productBean.getQuantity(); 
                    selectNum++;
                    txtSelectNum.setText(String.valueOf(selectNum));
                    refreshButNum(imgReduce,selectNum);
                    productBean.setQuantity(selectNum);
                    postAddProductToCart(productBean,1);
                }
                
            });
            return convertView;
        }
        
        /**
         * Quantities of 1 or less make the minus button INVISIBLE, which keeps its layout space
         * but blocks taps.
         */
        private void refreshButNum(View view,int num) {
            if (num <= 1){
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    
}
