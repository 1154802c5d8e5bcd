package kd.scm.bid.business.basedata.serviceImpl;

/**
 * @Description 招标服务实现的基类
 */
public class BidServiceImpl {
}
